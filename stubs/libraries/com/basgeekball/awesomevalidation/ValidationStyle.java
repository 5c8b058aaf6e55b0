/*
 * Stand-in for AwesomeValidation's ValidationStyle (com.basgeekball.awesomevalidation), which no
 * registry here serves. BASIC is the style the app asks for: errors shown through setError.
 */
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    BASIC
}
