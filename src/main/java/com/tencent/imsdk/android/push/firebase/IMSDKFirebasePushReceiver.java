/*
 * Firebase messaging service that turns each incoming message into an IMSDKPushResult. The
 * notification body becomes the content, and every data-payload entry is copied into a JSON object
 * that is passed on as extra JSON. The static onPushHandled does the packaging and can be called
 * with any listener; here the listener only logs. Token refreshes and deleted-message callbacks
 * are only logged.
 */
package com.tencent.imsdk.android.push.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.api.push.IMSDKPushResult;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IMSDKFirebasePushReceiver extends FirebaseMessagingService {
    @Override
    public void onNewToken(String refreshedToken) {
        // The new token is only logged; it is not forwarded to any registerPush listener.
        super.onNewToken(refreshedToken);
        IMLogger.d("New token: " + refreshedToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        IMLogger.d("FirebasePushReceiver onMessageReceived : " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        String content = "";
        if (remoteMessage.getNotification() != null) {
            content = remoteMessage.getNotification().getBody();
            IMLogger.d("FirebasePushReceiver Message Notification Body: " + content);
        }

        // The object is created even when there is no data, so extra JSON is then {}; data
        // {"k":"v"} gives {"k":"v"}.
        JSONObject extraObj = new JSONObject();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            IMLogger.d("FirebasePushReceiver Message data payload: " + data);

            try {
                // A JSONException stops the copying, but keys already put stay in the object and
                // the message is still handed on.
                for (String s : data.keySet()) {
                    extraObj.put(s, data.get(s));
                }
            } catch (JSONException e) {
                IMLogger.e("FirebasePushReceiver build extraJson exception : " + e.getMessage());
            }
        }

        IMSDKFirebasePushReceiver.onPushHandled(content, extraObj.toString(), new IMSDKResultListener<IMSDKPushResult>() {
            @Override
            public void onResult(IMSDKPushResult result) {
                IMLogger.d(result);
            }
        });
    }

    @Override
    public void onDeletedMessages() {
        IMLogger.d("FirebasePushReceiver onDeleteMessage");
    }

    /**
     * @param content     push msg content
     * @param extraObj    the extra data in push msg
     * @param pushHandled push handled result
     */

    public static void onPushHandled(String content, String extraObj, IMSDKResultListener<IMSDKPushResult> pushHandled) {
        IMLogger.d("FirebasePushReceiver onPushHandled, content : " + content);
        // The result code is set to 1 every time; content may be empty, and the extra JSON string
        // is passed through unchanged.
        IMSDKPushResult retResult = new IMSDKPushResult(1);
        retResult.content = content;
        retResult.retExtraJson = extraObj;
        
        if (null != pushHandled) {
            pushHandled.onResult(retResult);
        }
    }
}
