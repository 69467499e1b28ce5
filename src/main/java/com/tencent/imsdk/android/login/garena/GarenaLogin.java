/*
 * Garena login channel for iMSDK. The constructor configures the Garena platform from application
 * metadata, and login2Channel opens a Garena session for a sub channel, either to log in or to
 * bind. The inner session callback turns a session with a token into a parameter map, which
 * quickLogin and bind send to iMSDK. That callback also stores the session in mCurLoginSession;
 * modifyLoginResultAsChannel later copies it, with mCurSubChannel, into the login result. Login,
 * quick login and bind need T.mGlobalActivityUpToDate. Without it they report an error or fall
 * back to the base result.
 */
package com.tencent.imsdk.android.login.garena;

import android.content.Context;

import com.beetalk.sdk.AuthMode;
import com.beetalk.sdk.GGLoginSession;
import com.beetalk.sdk.GGLoginSession.SessionCallback;
import com.beetalk.sdk.GGLoginSession.SessionProvider;
import com.beetalk.sdk.GGPlatform;
import com.beetalk.sdk.SDKConstants;
import com.beetalk.sdk.SessionStatus;
import com.beetalk.sdk.facebook.FBClient;
import com.ixtefen.pay.android.GGErrorCode;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.base.IMSDKDB4Login;
import com.tencent.imsdk.android.base.IMSDKListener;
import com.tencent.imsdk.android.base.login.IMSDKLoginBase;
import com.tencent.imsdk.android.common.garena.GarenaConst;
import com.tencent.imsdk.android.tools.InnerStat;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * @file GarenaLogin.java
 * @brief Login module for Garena
 * */
public class GarenaLogin extends IMSDKLoginBase {
    /**
     * ENV value that selects the Garena test environment with debug logging. It is also the
     * default when ENV is absent from metadata.
     */
    private static final String DEFAULT_ENV = "test";
    private String mAppId;
    private String mAppKey;
    /**
     * Maps GarenaConst sub-channel names to Garena session providers. A name missing from this map
     * passes null to setSessionProvider in login2Channel.
     */
    private HashMap<String, SessionProvider> mGarenaProvider = new HashMap<String, SessionProvider>();
    /**
     * Last session whose token became available. IMSDKGarenaSessionCB sets it, and each
     * login2Channel call resets it to null at its start.
     */
    private GGLoginSession mCurLoginSession = null;
    /**
     * Sub channel of the latest login2Channel attempt. It is cleared at the start of each call and
     * set after the login or bind branch has run.
     */
    private String mCurSubChannel = null;

    public GarenaLogin(Context context) {
        super(context);
        mCurCtx = context;
        // standard init
        try {
            // init InnerStatistics.
            mSTBuilder = new InnerStat.Builder(mCurCtx, "2.1.0", GGPlatform.GGGetSDKVersion());

            // Base platform initialization needs an activity. Without one it is skipped with an
            // error log, and the rest of the setup still runs.
            if (T.mGlobalActivityUpToDate != null) {
                GGPlatform.initialize(T.mGlobalActivityUpToDate);
            } else {
                IMLogger.e("global activity is null, please call initialize() first");
            }

            // env
            String env = T.Meta.readFromApplication(mCurCtx, GarenaConst.ENV, DEFAULT_ENV);
            IMLogger.d("env : " + env);
            // Example: ENV "TEST" or no ENV entry selects TEST plus debug logging; "prod" or any
            // other string selects PRODUCTION.
            if (DEFAULT_ENV.equalsIgnoreCase(env)) {
                GGPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.TEST);
                GGPlatform.GGEnableDebugLog();
            } else {
                GGPlatform.GGSetEnvironment(SDKConstants.GGEnvironment.PRODUCTION);
            }
            // appId and appKey
            mAppId = T.Meta.readFromApplication(mCurCtx, GarenaConst.SDK_APP_ID, "");
            mAppKey = T.Meta.readFromApplication(mCurCtx, GarenaConst.SDK_APP_KEY, "");
            String garenaLoginTitle = T.Meta.readFromApplication(mCurCtx, GarenaConst.APP_LOGIN_TITLE, "");
            // An empty app id or key is only logged. The platform app id and login title then stay
            // unset, yet the empty values are still passed to every session builder in
            // login2Channel.
            if (T.ckIsEmpty(mAppId) || T.ckIsEmpty(mAppKey)) {
                IMLogger.e(GarenaConst.SDK_APP_ID + " and " + GarenaConst.SDK_APP_KEY + " in AndroidManifest.xml must not be null or empty");
            } else {
                GGPlatform.setAppId(mAppId);
                // garena login title
                GGPlatform.setGarenaLoginTitle(garenaLoginTitle);
            }

            //init
            mGarenaProvider.put(GarenaConst.GARENA, SessionProvider.GARENA);
            mGarenaProvider.put(GarenaConst.GARENA_FACEBOOK, SessionProvider.FACEBOOK);
            mGarenaProvider.put(GarenaConst.GARENA_GOOGLE, SessionProvider.GOOGLE);
            mGarenaProvider.put(GarenaConst.GARENA_VK, SessionProvider.VK);
            mGarenaProvider.put(GarenaConst.GARENA_LINE, SessionProvider.LINE);
            mGarenaProvider.put(GarenaConst.GARENA_GUEST, SessionProvider.GUEST);
        } catch (Exception e) {
            // Failures are logged and reported as an event but not rethrown, so the object can
            // exist half configured. For example, if an earlier step threw, the provider map is
            // empty.
            IMLogger.e("unknown error while garena initialize " + e.getMessage());
            mSTBuilder.setMethod("GarenaLogin init").setResult("error " + e.getMessage()).create().reportEvent();
        }
    }

    /**
     * Reuses the last Garena session when one exists; a cached result with the
     * same token is returned directly, otherwise the token is sent to iMSDK.
     */
    @Override
    public void quickLogin(final IMSDKResultListener<IMSDKLoginResult> listener) {
        // The base quick login's result arrives here and is checked against the Garena session
        // before the caller is answered.
        super.quickLogin(new IMSDKResultListener<IMSDKLoginResult>() {
            @Override
            public void onResult(final IMSDKLoginResult result) {
                // When an activity exists and a previous Garena session can be restored, a LOGIN
                // session with no sub channel is run to obtain the current token.
                if (T.mGlobalActivityUpToDate != null && GGPlatform.getLastLoginSession(T.mGlobalActivityUpToDate)) {
                    GGPlatform.login(T.mGlobalActivityUpToDate, new IMSDKGarenaSessionCB(LoginAction.LOGIN
                        , null, new IMSDKListener<Map<String, String>>() {
                        @Override
                        public void onNotify(Map<String, String> notify) {
                            if (notify.containsKey("token")) {
                                String curToken = notify.get("token");
                                // A successful base result (code 1) whose channel token equals the
                                // session token is returned as is, without calling connectIMSDK.
                                // Example: stored token abc and session token abc.
                                if (result.imsdkRetCode == 1
                                    && result.channelToken.equals(curToken)) {
                                    listener.onResult(result);
                                    return;
                                }
                            }
                            // Otherwise the fresh token map goes through connectIMSDK to
                            // "user/login", and that result reaches the caller.
                            connectIMSDK(false, "user/login", notify, listener);
                        }

                        @Override
                        public void onResult(IMSDKResult imsdkResult) {
                            // Session failures are rewrapped as a login result keeping both codes
                            // and the message.
                            listener.onResult(new IMSDKLoginResult(imsdkResult.imsdkRetCode, imsdkResult.thirdRetCode, imsdkResult.thirdRetMsg));
                        }
                    }));
                } else {
                    // Without a restorable session, a failed base result becomes 9999/3 "not exist
                    // valid session". A successful base result (code 1) is still returned.
                    listener.onResult(result.imsdkRetCode != 1 ?
                        new IMSDKLoginResult(9999, 3, "not exist valid session") :
                        result);
                }
            }
        });
    }

    public boolean isChannelLogin() {
        return true;
    }

    /**
     * Opens a Garena session for the given sub channel, either for login or for bind.
     */
    public void login2Channel(final LoginAction action, final String subChannel, final IMSDKListener<Map<String, String>> innerListener, Object... obj) {
        // An empty sub channel fails at once with 11/11, before either state field is cleared.
        if (T.ckIsEmpty(subChannel)) {
            innerListener.onResult(new IMSDKResult(11, 11
                , "subChannel should not be null or empty"));
            return;
        }

        try {
            // Drops the previous attempt's session and sub channel before a new session is
            // requested.
            mCurLoginSession = null;
            mCurSubChannel = null;
            if (T.mGlobalActivityUpToDate != null) {
                // The builder is kept so the guest retry below can rebuild with the same id, key,
                // auth mode and provider.
                GGLoginSession.Builder builder = new GGLoginSession.Builder(T.mGlobalActivityUpToDate)
                    .setApplicationId(mAppId)
                    .setApplicationKey(mAppKey)
                    .setAuthMode(AuthMode.LEGACY_ENABLED)
                    .setSessionProvider(mGarenaProvider.get(subChannel));
                // For the Facebook sub channel, the Facebook client session is cleared and the
                // builder gets the Facebook request code.
                if (GarenaConst.GARENA_FACEBOOK.equals(subChannel)) {
                    FBClient.clearSession(mCurCtx);
                    builder.setRequestCode(SDKConstants.DEFAULT_ACTIVITY_FACEBOOK_REQUEST_CODE);
                }
                if (LoginAction.LOGIN.equals(action)) {
                    // Each login reinitializes the platform with a freshly built session. The
                    // callback then maps the outcome to notify or result.
                    GGPlatform.initialize(builder.build());
                    GGPlatform.login(T.mGlobalActivityUpToDate, new IMSDKGarenaSessionCB(action, subChannel, new IMSDKListener<Map<String, String>>() {
                        @Override
                        public void onNotify(Map<String, String> notify) {
                            innerListener.onNotify(notify);
                        }

                        @Override
                        public void onResult(IMSDKResult imsdkResult) {
                            // When AUTO_RESET_GUEST is true in config or metadata and the error is
                            // Garena's guest-login error, the guest is reset and login retried
                            // with the same builder. The retry reports straight to innerListener,
                            // so a second guest error is not retried.
                            if (IMSDKConfig.getOrMetaData(GarenaConst.AUTO_RESET_GUEST, GarenaConst.AUTO_RESET_GUEST, false)
                                && imsdkResult.thirdRetCode == GGErrorCode.ERROR_GUEST_LOGIN.getCode().intValue()) {
                                IMLogger.w("Garena reset guest error " + imsdkResult.thirdRetCode + ", retry !");
                                GGPlatform.GGResetGuest(mCurCtx);
                                GGPlatform.initialize(builder.build());
                                GGPlatform.login(T.mGlobalActivityUpToDate, new IMSDKGarenaSessionCB(action, subChannel, innerListener));
                            } else {
                                innerListener.onResult(imsdkResult);
                            }
                        }
                    }));
                } else if (LoginAction.BIND.equals(action)) {
                    // bind garena cannot be a GUEST.
                    builder.setRequestCode(SDKConstants.OBTAIN_BIND_SESSION_REQUEST_CODE);
                    // Bind is refused for GRN_GU, with code 11 and Garena's parameter error code,
                    // and no session is opened.
                    if (!GarenaConst.GARENA_GUEST.equals(subChannel) && !T.ckIsEmpty(subChannel)) {
                        GGPlatform.initializeForBind(builder.build());
                        GGPlatform.GGGetSessionForBind(T.mGlobalActivityUpToDate, new IMSDKGarenaSessionCB(action, subChannel, innerListener));
                    } else {
                        innerListener.onResult(new IMSDKLoginResult(11, GGErrorCode.ERROR_IN_PARAMS.getCode().intValue()
                            , "guest can not be bind"));
                    }
                }
                // Recorded even when a guest bind was refused. modifyLoginResultAsChannel uses it
                // as the channel name.
                mCurSubChannel = subChannel;
            } else {
                // No activity: code 17 is reported and no session is attempted.
                innerListener.onResult(new IMSDKResult(17));
            }
        } catch (Exception e) {
            // Any exception from the builder or platform becomes 9999 with the exception message.
            innerListener.onResult(new IMSDKResult(9999, 0, e.getMessage()));
        }
    }

    @Override
    public void addExtraBindParams(Map<String, String> bindParams) {
        super.addExtraBindParams(bindParams);
        // Reads the stored login result for this channel's database key and adds its user id and
        // token as gu_openid and gu_token. The base class's parameters are added first.
        IMSDKLoginResult result = IMSDKDB4Login.getLoginResult(mCurCtx, getSqlChannelKey());
        bindParams.put("gu_openid", result.channelUserId);
        bindParams.put("gu_token", result.channelToken);
    }

    /**
     * Opens a bind session for the sub channel and binds it to the current
     * account; the guest is reset when binding succeeds.
     */
    public void bind(final IMSDKLoginResult srcLoginResult, final String subChannel, final IMSDKResultListener<IMSDKLoginResult> listener, Object... obj) {
        IMSDKResultListener<IMSDKLoginResult> bindListener = new IMSDKResultListener<IMSDKLoginResult>() {
            @Override
            public void onResult(IMSDKLoginResult loginResult) {
                // A successful bind resets the Garena guest on this device. A failed Facebook bind
                // clears the Facebook client session.
                if (loginResult.imsdkRetCode == 1) {
                    GGPlatform.GGResetGuest(mCurCtx);
                } else if (GarenaConst.GARENA_FACEBOOK.equals(subChannel)) {
                    FBClient.clearSession(mCurCtx);
                }
                listener.onResult(loginResult);
            }
        };
        login2Channel(LoginAction.BIND, subChannel, new IMSDKListener<Map<String, String>>() {
            @Override
            public void onNotify(Map<String, String> params) {
                // The session's sns_token and sns_openid are joined with the stored Garena
                // credentials before the map is sent to bind/bind_garena. The source account's
                // inner token, openid and channel id are added only if srcLoginResult succeeded.
                fillParamsWithResult(srcLoginResult, params);
                addExtraBindParams(params);
                connectIMSDK("bind/bind_garena", params, bindListener);
            }

            @Override
            public void onResult(IMSDKResult imsdkResult) {
                // Failures from login2Channel may be a plain IMSDKResult. Those are rewrapped
                // keeping only the two codes, so their message is dropped.
                if (imsdkResult instanceof IMSDKLoginResult) {
                    bindListener.onResult((IMSDKLoginResult) imsdkResult);
                } else {
                    bindListener.onResult(new IMSDKLoginResult(imsdkResult.imsdkRetCode, imsdkResult.thirdRetCode));
                }
            }
        }, obj);
    }

    @Override
    public void logout(IMSDKResultListener<IMSDKResult> listener) {
        // The base logout receives the listener. The Garena login session is cleared after that
        // call returns.
        super.logout(listener);
        GGLoginSession.clearSession();
    }

    public int getChannelId() {
        return GarenaConst.GARENA_CHANNEL_ID;
    }

    /**
     * Without a session, the result is returned unchanged. Otherwise token, expiry and user id
     * come from the last available session, and the channel name becomes the non-empty sub
     * channel.
     */
    public IMSDKLoginResult modifyLoginResultAsChannel(IMSDKLoginResult iMLoginResult) {
        if (mCurLoginSession != null) {
            iMLoginResult.channelToken = mCurLoginSession.getTokenValue().getAuthToken();
            iMLoginResult.channelTokenExpire = mCurLoginSession.getTokenValue().getExpiryTimestamp();
            iMLoginResult.channelUserId = mCurLoginSession.getOpenId();
            if (!T.ckIsEmpty(mCurSubChannel)) {
                iMLoginResult.channel = mCurSubChannel;
            }
            // Provider values are compared with the GRN_FB provider's value. A Facebook session
            // therefore becomes channel id 1 and name "Facebook", whichever sub channel was
            // requested.
            if (mCurLoginSession.getSessionProvider().getValue() == mGarenaProvider.get(GarenaConst.GARENA_FACEBOOK).getValue()) {
                iMLoginResult.channelId = GarenaConst.FACEBOOK_CHANNEL_ID;
                iMLoginResult.channel = GarenaConst.FACEBOOK;
            }
        }
        return iMLoginResult;
    }

    private void fillParamsWithResult(IMSDKLoginResult iMLoginResult, Map<String, String> params) {
        // Only a successful source result (code 1) contributes fields; otherwise params are left
        // as they are.
        if (iMLoginResult != null && iMLoginResult.imsdkRetCode == 1) {
            params.put("sInnerToken", iMLoginResult.innerToken);
            params.put("iOpenid", iMLoginResult.openId);
            params.put("iChannel", String.valueOf(iMLoginResult.channelId));
        }
    }

    /**
     * Session callback shared by quick login, login and bind. An opened session becomes a
     * parameter map sent through onNotify; a closed or failed session becomes a result sent
     * through onResult.
     */
    private class IMSDKGarenaSessionCB implements SessionCallback {
        private LoginAction mAction;
        private String mSubChannel;
        private IMSDKListener<Map<String, String>> mInnerListener;

        private IMSDKGarenaSessionCB(LoginAction action, String subChannel, IMSDKListener<Map<String, String>> listener) {
            mAction = action;
            mSubChannel = subChannel;
            mInnerListener = listener;
        }

        @Override
        public void onSessionProcessed(GGLoginSession session, Exception exception) {
            // OPENING is an intermediate state and is only logged. A null listener likewise gets
            // nothing.
            if (mInnerListener != null && session.getSessionStatus() != SessionStatus.OPENING) {
                if (exception != null) {
                    IMLogger.e(exception.getMessage());
                    // A session exception maps to 3/3 with the exception message.
                    mInnerListener.onResult(new IMSDKResult(3
                        , 3, exception.getMessage()));
                } else {
                    // Statuses other than TOKEN_AVAILABLE and the three closed or error states
                    // reach neither listener method.
                    if (session.getSessionStatus() == SessionStatus.TOKEN_AVAILABLE) {
                        // Stored before notifying, so modifyLoginResultAsChannel can read it
                        // during the listener's follow-up.
                        mCurLoginSession = session;
                        Map<String, String> informations = T.getSortableMap();
                        if (LoginAction.LOGIN.equals(mAction)) {
                            informations.put("token", session.getTokenValue().getAuthToken());
                            // Facebook is detected either by the requested sub channel or by the
                            // session's provider. In both cases the Facebook access token and
                            // iWithChannel 1 are added.
                            if (GarenaConst.GARENA_FACEBOOK.equals(mSubChannel) || session.getSessionProvider().equals(SessionProvider.FACEBOOK)) {
                                informations.put("Access_Token", GGPlatform.GGGetFacebookAccessToken());
                                informations.put("iWithChannel", String.valueOf(GarenaConst.FACEBOOK_CHANNEL_ID));
                            }
                        } else if (LoginAction.BIND.equals(mAction)) {
                            // Bind sends the token and openid under sns_ keys instead of the LOGIN
                            // "token" key.
                            informations.put("sns_token", session.getTokenValue().getAuthToken());
                            informations.put("sns_openid", session.getOpenId());
                        }
                        // Every map also carries iChannel 13, the Garena channel id.
                        informations.put("iChannel", String.valueOf(GarenaConst.GARENA_CHANNEL_ID));
                        mInnerListener.onNotify(informations);
                    } else if (session.getSessionStatus() == SessionStatus.CLOSED_WITH_ERROR
                        || session.getSessionStatus() == SessionStatus.CLOSED
                        || session.getSessionStatus() == SessionStatus.INSPECTION_WITH_ERROR) {
                        int errCode = session.getErrorCode();
                        IMSDKLoginResult loginResult;
                        // A user cancel maps to 2/2. Any other code e maps to 9999 with e as the
                        // third-party code and Garena's text for e.
                        if (errCode == GGErrorCode.USER_CANCELLED.getCode().intValue()) {
                            loginResult = new IMSDKLoginResult(2, 2);
                        } else {
                            loginResult = new IMSDKLoginResult(9999, errCode, GGErrorCode.getErrorStringFromCode(errCode));
                        }
                        // clear session
                        FBClient.clearSession(mCurCtx);
                        GGLoginSession.setCurrentSession(null);
                        mInnerListener.onResult(loginResult);
                    }
                }
            } else {
                IMLogger.d("opening new session and listener is " + (mInnerListener == null ? "null" : "not null"));
            }
        }
    }
}
