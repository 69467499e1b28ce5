/*
 * Shared by the Garena login, extend and lifecycle code: channel ids, application metadata keys,
 * and sub-channel names. Also provides a check that logs an error when no global activity has been
 * set.
 */
package com.tencent.imsdk.android.common.garena;

import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

public class GarenaConst {
    public static final int FACEBOOK_CHANNEL_ID = 1;
    public static final int GARENA_CHANNEL_ID = 13;


    /**
     * Metadata keys read by GarenaLogin. ENV equal to "test" in any letter case, or absent,
     * selects the Garena test environment; any other value selects production.
     */
    public static final String APP_LOGIN_TITLE = "IMSDK_GARENA_LOGIN_TITLE";
    public static final String AUTO_RESET_GUEST = "IMSDK_GARENA_AUTO_RESET_GUEST";
    public static final String SDK_APP_ID = "IMSDK_GARENA_APP_ID";
    public static final String SDK_APP_KEY = "IMSDK_GARENA_APP_KEY";
    public static final String ENV = "IMSDK_GARENA_ENV";

    /**
     * The GRN_ names are the sub-channel keys that GarenaLogin maps to Garena session providers.
     * FACEBOOK replaces the channel name when a session came through Facebook.
     */
    public static final String FACEBOOK = "Facebook";
    public static final String GARENA = "GRN_Gas";
    public static final String GARENA_FACEBOOK = "GRN_FB";
    public static final String GARENA_GOOGLE = "GRN_GG";
    public static final String GARENA_VK = "GRN_VK";
    public static final String GARENA_LINE = "GRN_LN";
    public static final String GARENA_GUEST = "GRN_GU";

    public static final String GARENA_OFFICE_SITE = "http://www.garena.sg/";

    /**
     * Returns true, after logging an error, while T.mGlobalActivityUpToDate is unset.
     */
    public static boolean isGlobalActivityNull() {
        if (T.mGlobalActivityUpToDate == null) {
            IMLogger.e("global activity is null, please call initialize() first");
            return true;
        }
        return false;
    }

}
