// Stand-in for the Millennial Media ad SDK's entry point, under the obfuscated name the app calls.
// No ad server is reached: it logs the initialisation, the app info and the consent it is given.
package com.millennialmedia;

import android.app.Application;
import android.util.Log;

public class h {
    private static final String TAG = "MillennialMedia";

    /** Initialises the SDK for the application. */
    public static void a(Application app) {
        Log.i(TAG, "initialized for " + app.getPackageName());
    }

    /** Sets the app info (site id and flags). */
    public static void a(a_2 info) {
        Log.i(TAG, "app info: " + info);
    }

    /** Sets whether consent is required. */
    public static void a(boolean required) {
        Log.i(TAG, "consent required: " + required);
    }

    /** Sets consent data of a type, such as "iab" with a TCF consent string. */
    public static void a(String type, String data) {
        Log.i(TAG, "consent " + type + ": " + data);
    }
}
