/*
 * Delivers Firebase push messages through the app's broadcast path and checks the IMSDKPushResult
 * that IMSDKFirebasePushReceiver logs. deliver waits for the service start the broadcast leads to,
 * runs that service by hand and polls the IMSDK log for the result line.
 */
package com.tencent.imsdk.android.push.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IMSDKFirebasePushReceiverTest {

    /** Sends the message as the push service does, starts the service Firebase asks for and returns the logged result. */
    static String deliver(Intent message) throws Exception {
        // Clearing first keeps an earlier delivery's result from being returned.
        ShadowLog.clear();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(message.setPackage(app.getPackageName()).addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        Intent started = null;
        // Up to 100 tries of 50 ms, about five seconds; a timeout leaves started null, so the next
        // line throws.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(IMSDKFirebasePushReceiver.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the service start, so the service is created and given the
        // intent here.
        Robolectric.buildService(IMSDKFirebasePushReceiver.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IMSDK")) {
                if (item.msg.startsWith("IMSDKPushResult")) {
                    return item.msg;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no push result");
    }

    static Intent message(String body) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "100000000000")
                .putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.body", body);
    }

    @Test
    public void messageBecomesContentAndJsonData() throws Exception {
        // The event extra becomes the only JSON entry, the from and gcm.n keys stay out of it, and
        // the body becomes content.
        assertEquals("IMSDKPushResult{retCode=1, content=Season 3 starts, retExtraJson={\"event\":\"season\"}}",
                deliver(message("Season 3 starts").putExtra("event", "season")));
        assertEquals("IMSDKPushResult{retCode=1, content=Welcome back, retExtraJson={}}",
                deliver(message("Welcome back")));
    }
}
