/*
 * Registers a Bugly crash listener that logs each crash message and passes it to the native
 * onNativeCrash method. The native method's return string becomes the listener's onCrash result.
 */
package com.tencent.imsdk.android.bugly;

import com.tencent.imsdk.android.extend.bugly.BuglyExtend;
import com.tencent.imsdk.android.tools.log.IMLogger;

/**
 * @file BuglyCppHelper.java
 * @brief Bugly module's CPP Helper
 * */
public class BuglyCppHelper {

    public static void setNativeListener() {
        IMLogger.i("setNativeListener");
        BuglyExtend.buglySetListener(new BuglyListener() {
            @Override
            public String onCrash(String s) {
                IMLogger.e("onCrash -> " + s);
                return onNativeCrash(s);
            }
        });
    }

    public static native String onNativeCrash(String buglyCustomWithCrash);
}
