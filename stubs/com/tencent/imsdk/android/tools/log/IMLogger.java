// Stand-in for the IMSDK framework's logger (the host that loads these plug-ins): it writes to
// android.util.Log.
package com.tencent.imsdk.android.tools.log;

import android.util.Log;

public class IMLogger {
    private static final String TAG = "IMSDK";

    public static void d(Object message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
