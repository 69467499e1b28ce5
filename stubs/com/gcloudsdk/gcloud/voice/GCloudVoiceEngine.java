// Stand-in for the GCloud SDK's voice engine (outside code, not served by a registry): one
// instance that logs the init call.
package com.gcloudsdk.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GCloudVoiceEngine {
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    public void init(Context context, Activity activity) {
        Log.i("GCloudVoiceEngine", "init " + context.getPackageName() + " " + activity.getLocalClassName());
    }
}
