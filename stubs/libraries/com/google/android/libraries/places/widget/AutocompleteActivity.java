/*
 * Stand-in for the Places SDK's AutocompleteActivity, Google's picker screen: the component that
 * the autocomplete intent names, and its error result code.
 */
package com.google.android.libraries.places.widget;

public class AutocompleteActivity {
    public static final int RESULT_ERROR = 2;
}
