// Stand-in for the GCloud SDK's native-library loader: it loads the library when it is present
// and logs when it is absent (the engine's native libraries are not on these machines).
package com.tencent.gcloud.plugin;

import android.util.Log;

public class PluginUtils {
    public static void loadLibrary(String name) {
        try {
            System.loadLibrary(name);
        } catch (UnsatisfiedLinkError e) {
            Log.w("PluginUtils", "native library " + name + " is absent: " + e.getMessage());
        }
    }
}
