/*
 * Connects the SDK's push interface to Firebase Cloud Messaging. registerPush makes sure a
 * FirebaseApp named IMSDK exists, requests a token and passes it to the listener inside the
 * result's extra JSON. setTags and deleteTags turn tags into topic subscriptions and
 * unsubscriptions. Each outcome is reported through the optional listener, and a null listener is
 * skipped.
 */
package com.tencent.imsdk.android.push.firebase;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.base.push.IMSDKPushBase;
import com.tencent.imsdk.android.tools.InnerStat;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.List;

public class FirebasePush extends IMSDKPushBase {
    private static final String IMSDK_LABEL = "IMSDK";

    /**
     * Built once with fixed version strings; registerPush sets the method name on it and reports
     * one event per call, before any Firebase work.
     */
    private InnerStat.Builder mSTBuilder;

    public FirebasePush(Context ctx) {
        super(ctx);
        this.mCtx = ctx;
        mSTBuilder = new InnerStat.Builder(mCtx, "2.0.2",
                String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE));
    }

    public void registerPush(String openId, final IMSDKResultListener<IMSDKResult> listener) {
        mSTBuilder.setMethod("registerPush")
                .create()
                .reportEvent();

        // Options come from the app's Firebase string resources. The loop checks whether an app
        // named IMSDK is already registered, so repeated registerPush calls initialize it only
        // once instead of creating a second app with the same name.
        FirebaseOptions options = FirebaseOptions.fromResource(mCtx);
        boolean createDefaultInstance = true;
        for (FirebaseApp app : FirebaseApp.getApps(mCtx)) {
            if (IMSDK_LABEL.equals(app.getName())) {
                createDefaultInstance = false;
            }
        }
        try {
            if (createDefaultInstance) {
                FirebaseApp.initializeApp(mCtx, options, IMSDK_LABEL);
            }
            // The token arrives asynchronously, so the listener is called from this callback,
            // possibly after registerPush has returned.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        IMLogger.d("Firebase token : " + token);
                        IMSDKResult result = new IMSDKResult(1, 1, "");
                        // For a token abc, retExtraJson becomes {"pushToken":"abc"}.
                        result.retExtraJson = "{\"pushToken\":\"" + token + "\"}";
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    } else {
                        IMLogger.d("Firebase registration fail with error : " + task.getException().getMessage());
                        IMSDKResult result = new IMSDKResult(9999, 0, "Firebase registration failed");
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by initialization or the token request end up
            // here; a failed token task goes to the else branch above with code 9999.
            IMLogger.e("init firebase error : " + e.getMessage());
            IMSDKResult result = new IMSDKResult(11, 11, "arguments like 'google_api_key' in string.xml not set");
            if (listener != null) {
                listener.onResult(result);
            }
        }

    }

    /**
     * Nothing is unregistered with Firebase; the listener only receives a result built from code
     * 7.
     */
    public void unregisterPush(String openId, final IMSDKResultListener<IMSDKResult> listener) {
        if (listener != null) {
            listener.onResult(new IMSDKResult(7));
        }
    }

    public void setTags(List<String> tagArr, final IMSDKResultListener<IMSDKResult> listener) {
        handleFCMTopic(false, tagArr, listener);
    }

    public void deleteTags(List<String> tagArr, final IMSDKResultListener<IMSDKResult> listener) {
        handleFCMTopic(true, tagArr, listener);
    }

    /**
     * Shared by setTags (subscribe) and deleteTags (unsubscribe). A null or empty list gets code
     * 11 without any Firebase call, and in every case the listener receives exactly one result.
     */
    private void handleFCMTopic(boolean isDeleteTags, List<String> tagArr, final IMSDKResultListener<IMSDKResult> listener) {
        IMSDKResult retResult;
        if (tagArr != null && tagArr.size() > 0) {
            IMLogger.d("tags size = " + tagArr.size() + (isDeleteTags ? ", delete topic" : ", subscribe topic"));
            try {
                for (String s : tagArr) {
                    if (isDeleteTags) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(s);
                    } else {
                        FirebaseMessaging.getInstance().subscribeToTopic(s);
                    }
                }
                // subscribeToTopic and unsubscribeFromTopic return Tasks that are not awaited, so
                // this code only means every call was issued, not that the topic changes finished.
                retResult = new IMSDKResult(1, 1, "");
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from either call stops the loop; calls already made
                // for earlier tags are not undone.
                retResult = new IMSDKResult(11, 11, e.getMessage());
            }
        } else {
            IMLogger.d("tags is empty or null");
            retResult = new IMSDKResult(11, 11, "tags should not empty or null");
        }
        if (listener != null) {
            listener.onResult(retResult);
        }
    }
}
