package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for the crash-report service's log, which is not rebuilt here: each line goes to the
 * Android log instead.
 */
public class FirebaseCrash {
    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
