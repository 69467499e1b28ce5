/*
 * Statistics backend that forwards SDK events to AppsFlyer. The constructor configures the shared
 * AppsFlyerLib instance with debug logging, the stored login open id as customer user id, IMEI,
 * Android ID and the GCM project number from config or metadata. It then posts startTracking to
 * the current activity's UI thread. reportEvent resends the customer user id when the stored open
 * id differs from the one captured at construction. It maps "eventReport" and "purchaseReport" to
 * trackEvent calls; attribute methods only log.
 */
package com.tencent.imsdk.android.stat.appsflyer;

import android.content.Context;
import android.provider.Settings;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.base.IMSDKDB4Login;
import com.tencent.imsdk.android.base.interfaces.IStat;
import com.tencent.imsdk.android.base.stat.IMSDKStatEventParams;
import com.tencent.imsdk.android.base.stat.IMSDKStatUserAttribute;
import com.tencent.imsdk.android.tools.InnerStat;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerStat implements IStat {

    private Context mCtx;
    /**
     * Set in the constructor, never null because getOpenId maps null to an empty string;
     * reportEvent compares against it.
     */
    private String mOpenId = "";
    /**
     * The same name is passed as both lookup keys to IMSDKConfig.getOrMetaData below.
     */
    private static final String IMSDK_APPSFLYER_KEY = "IMSDK_APPSFLYER_KEY";
    private static final String IMSDK_GCM_PROJECT_NUM = "IMSDK_GCM_PROJECT_NUM";

    public AppsFlyerStat(Context ctx) {
        IMLogger.d("AppsFlyerStat init...");
        if (null == mCtx) {
            mCtx = ctx;
            new InnerStat.Builder(mCtx, "2.0.3", "4.5.0");

            boolean isDebug = T.isDebug();
            AppsFlyerLib.getInstance().setDebugLog(isDebug);

            final String appsFlyerKey = IMSDKConfig.getOrMetaData("IMSDK_APPSFLYER_KEY", IMSDK_APPSFLYER_KEY, "");
            String projectNum = IMSDKConfig.getOrMetaData("IMSDK_GCM_PROJECT_NUM", IMSDK_GCM_PROJECT_NUM, "");
            String imei = getIMEI();
            String androidId = getAndroidId();
            mOpenId = getOpenId();

            // All identifiers are set on the shared AppsFlyerLib before startTracking is posted
            // below; before any login the customer user id is the empty string.
            AppsFlyerLib.getInstance().setCustomerUserId(mOpenId);
            AppsFlyerLib.getInstance().setImeiData(imei);
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);
            AppsFlyerLib.getInstance().setGCMProjectNumber(projectNum);

            IMLogger.d("AppsFlyerStat imei is : " + imei + " and androidId is : " + androidId + " GCM_PROJECT_NUM : " + projectNum);
            try {
                // Tracking starts only when a current activity is known. run() reads the field
                // again when the UI thread executes it, and the catch only logs exceptions.
                if (null != T.mGlobalActivityUpToDate) {
                    T.mGlobalActivityUpToDate.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppsFlyerLib.getInstance().startTracking(T.mGlobalActivityUpToDate.getApplication(), appsFlyerKey);
                        }
                    });
                }
            } catch (Exception e) {
                IMLogger.e(e.getMessage());
            }
        } else {
            IMLogger.w("AppsFlyerStat context is null");
        }
    }

    public void setAttribute(String key, IMSDKStatUserAttribute val) {
        IMLogger.d(key + " is not exist, check your type again");
    }

    /**
     * No attributes are supported: the result is null for any type, key or defArg.
     */
    public <T> T getAttribute(Class<?> type, String key, Object... defArg) {
        IMLogger.d(key + " is not exist, check your type again");
        return null;
    }

    public void reportEvent(String type, IMSDKStatEventParams params) {
        IMLogger.d(type + " is executing");
        String openId = getOpenId();
        // getOpenId never returns null, so equals is safe. For example, constructed before login
        // (mOpenId "") and called after login as abc, the id abc is sent before the event.
        if (!mOpenId.equals(openId)) {
            AppsFlyerLib.getInstance().setCustomerUserId(openId);
        }
        if ("eventReport".equals(type)) {
            IMLogger.d("AppsFlyer reportEvent with STAT_EVENT_REPORT ");
            Map<String, Object> eventValueMap = new HashMap<String, Object>();
            // Null extras give an empty value map, and the event is still tracked under
            // params.eventName.
            Map<String, String> extra = params.extraParams;
            if (extra != null) {
                for (Map.Entry<String, String> entry : extra.entrySet()) {
                    eventValueMap.put(entry.getKey(), entry.getValue());
                }
            }
            AppsFlyerLib.getInstance().trackEvent(mCtx.getApplicationContext(), params.eventName, eventValueMap);
        } else if ("purchaseReport".equals(type)) {
            IMLogger.d("AppsFlyer reportEvent with STAT_EVENT_PURCHASE_REPORT ");
            Map<String, Object> eventValues = new HashMap<String, Object>();
            // A purchase always reports quantity 1, with price and currency taken from params.
            eventValues.put(AFInAppEventParameterName.PRICE, params.expense);
            eventValues.put(AFInAppEventParameterName.CURRENCY, params.currencyCode);
            eventValues.put(AFInAppEventParameterName.QUANTITY, 1);
            AppsFlyerLib.getInstance().trackEvent(mCtx, AFInAppEventType.PURCHASE, eventValues);
        } else {
            // Any other type is only logged and nothing is sent.
            IMLogger.d("AppsFlyerStat not support reportEvent with type : " + type, " please check your type");
        }
    }

    private String getIMEI() {
        String imei = "";
        if (this.mCtx != null) {
            imei = T.Device.getIMEI(this.mCtx);
        }
        IMLogger.d("AppsFlyerStat imei is : " + imei);
        return imei;
    }

    private String getAndroidId() {
        String androidId = "";
        if (this.mCtx != null) {
            // Settings.Secure.getString can return null when the value is absent, so androidId may
            // end up null despite the empty default.
            androidId = Settings.Secure.getString(this.mCtx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        IMLogger.d("AppsFlyerStatHelper androidId is : " + androidId);
        return androidId;
    }

    private String getOpenId() {
        String openId = null;
        if (this.mCtx != null) {
            openId = IMSDKDB4Login.getOpenId(mCtx);
        }
        IMLogger.d("openId is : " + openId);
        // A missing context or stored id becomes an empty string, which the constructor and
        // reportEvent rely on.
        return openId == null ? "" : openId;
    }
}
