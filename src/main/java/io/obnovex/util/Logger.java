/*
 * Holds one static flag that init sets from the app's debuggable bit, and log checks it on every
 * call. Messages sent before init are dropped, because the flag starts false.
 */
package io.obnovex.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug log of the SDK. It writes only when the app that initialized it is debuggable.
 */
public class Logger {
    private static final String TAG = "ObnoVex";
    private static boolean mDebuggable = false;

    public static void init(Context context) {
        mDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String message) {
        if (mDebuggable) {
            Log.d(TAG, message);
        }
    }
}
