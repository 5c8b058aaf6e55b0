/*
 * Stand-in for the Places SDK's Places, whose autocomplete needs Google's servers: the stand-in
 * picker needs no key or set-up.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public class Places {
    public static void initialize(Context context, String apiKey) {
    }
}
