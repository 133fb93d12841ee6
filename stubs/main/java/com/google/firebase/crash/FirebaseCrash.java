/*
 * Stand-in for the crash-report service's log, which is not rebuilt here: each line goes to the
 * Android log instead.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
