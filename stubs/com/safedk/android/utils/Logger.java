/*
 * Stand-in for SafeDK's Logger, which no registry serves (SafeDK's build step adds it to a game).
 * It logs through android.util.Log. Built with the SDK, left out of its jar.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
