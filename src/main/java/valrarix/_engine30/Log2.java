/*
 * Sends error and debug messages to Android's log under one fixed tag.
 */
package valrarix._engine30;

import android.util.Log;

/**
 * The engine's log, under one tag.
 */
public final class Log2 {
    private static final String TAG = "Engine";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
