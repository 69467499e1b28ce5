// Stand-in for the Garena sign-in SDK's Facebook client (a sign-in service, not rebuilt): it logs
// the destroy call.
package com.beetalk.sdk.facebook;

import android.util.Log;

public class FBClient {
    public static void onActivityDestory() {
        Log.i("FBClient", "onActivityDestory");
    }
}
