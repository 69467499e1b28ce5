// Stand-in for the GCloud SDK's lifecycle dispatcher (outside code, not served by a registry):
// the observers it would load by name are not here, so each call is logged.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class GCloudAppLifecycle {
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();
    private static final String TAG = "GCloudAppLifecycle";

    public void addObserverByName(String className) {
        Log.i(TAG, "addObserverByName " + className);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.i(TAG, "onCreate " + activity.getLocalClassName());
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }
}
