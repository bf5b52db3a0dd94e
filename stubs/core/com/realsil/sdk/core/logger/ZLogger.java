// Replacement for the SDK's missing core library: ZLogger, logging to android.util.Log.
package com.realsil.sdk.core.logger;

import android.util.Log;

/**
 * Static logger. In the overloads with a boolean, the message is printed only when it is true.
 */
public class ZLogger {

    private static final String TAG = "ZLogger";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void v(boolean print, String msg) {
        if (print) {
            Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(boolean print, String msg) {
        if (print) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(boolean print, String msg) {
        if (print) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(boolean print, String msg) {
        if (print) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(boolean print, String msg) {
        if (print) {
            Log.e(TAG, msg);
        }
    }
}
