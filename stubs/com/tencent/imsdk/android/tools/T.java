// Stand-in for the IMSDK framework's tools (the host that loads these plug-ins): its initialize
// sets the current activity; nothing in this program does.
package com.tencent.imsdk.android.tools;

import android.app.Activity;

public class T {
    public static Activity mGlobalActivityUpToDate = null;
}
