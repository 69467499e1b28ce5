// Stand-in for the Garena sign-in SDK's platform (a sign-in service, not rebuilt): it logs the
// activity results handed to it.
package com.beetalk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GGPlatform {
    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i("GGPlatform", "handleActivityResult " + requestCode + " " + resultCode + " " + data);
    }
}
