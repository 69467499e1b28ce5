// Stand-in for the Garena billing SDK (a billing service, not rebuilt): nothing is ever paid, so
// each payment result is logged as unpaid.
package com.ixtefen.pay.android;

import android.content.Intent;
import android.util.Log;

public class GGAndroidPaymentPlatform {
    public static void onActivityResult(Intent data) {
        Log.i("GGAndroidPaymentPlatform", "onActivityResult unpaid " + data);
    }
}
