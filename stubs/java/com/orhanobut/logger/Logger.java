// Replacement of Logger (com.orhanobut.logger) written for this project: only the member the app calls.
package com.orhanobut.logger;

import android.util.Log;

public final class Logger {

    private static final String TAG = "PRETTY_LOGGER";

    private Logger() {
    }

    public static void i(String message) {
        // Logs the plain message, where the library's Logger formats it and draws it in a box.
        Log.i(TAG, String.valueOf(message));
    }
}
