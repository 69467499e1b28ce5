/*
 * Routes activity results to the Garena payment platform or the Garena login platform, chosen by
 * request code. Releases the Facebook client when the activity is destroyed. GarenaLifeMonitor
 * invokes these entry points from the activity lifecycle.
 */
package com.tencent.imsdk.android.common.garena;

import android.content.Intent;

import com.beetalk.sdk.GGPlatform;
import com.beetalk.sdk.facebook.FBClient;
import com.ixtefen.pay.android.GGAndroidPaymentPlatform;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

/**
 * @file GarenaExtend.java
 * @brief Garena Module extend API
 * */
public class GarenaExtend {

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		IMLogger.d("GarenaExtend onActivityResult requestCode = " + requestCode);
		try {
			// request code of the Garena payment flow
			if (requestCode == 4658) {
				GGAndroidPaymentPlatform.onActivityResult(data);
			} else {
				// Every other request code goes to the login platform, which needs the current
				// activity. Without an activity, the result is logged and dropped.
				if (T.mGlobalActivityUpToDate != null) {
					GGPlatform.handleActivityResult(T.mGlobalActivityUpToDate, requestCode, resultCode, data);
				} else {
					IMLogger.e("global activity is null, please call initialize() first");
                }
            }
        } catch (Exception e) {
            // Exceptions from either platform are logged and swallowed, so the host activity's
            // callback does not see them.
            IMLogger.e(e.getMessage());
        }
    }

	public static void onPause() {
	}

	public static void onDestroy() {
		// Called from GarenaLifeMonitor.onDestroy.
		FBClient.onActivityDestory();
	}

}
