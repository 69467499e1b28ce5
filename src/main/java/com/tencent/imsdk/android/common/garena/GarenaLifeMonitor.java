/*
 * Hooks the Garena module into the activity lifecycle. Initializing this class registers one
 * instance with T.Life, and from then on activity events arrive here. Pause, destroy and
 * activity-result events are delegated to GarenaExtend; every other callback does nothing.
 */
package com.tencent.imsdk.android.common.garena;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.imsdk.android.base.interfaces.ILifeMonitor;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

/**
 * @file GarenaLifeMonitor.java
 * @brief Module for listen garena android life cycle callback.
 * */
public class GarenaLifeMonitor implements ILifeMonitor {

    static {
        // Registration happens in the static initializer, so it runs once, when the class is
        // initialized. No Garena lifecycle handling happens before that.
        IMLogger.d("GarenaLifeMonitor init success");
        T.Life.addActivityLifeMonitor(new GarenaLifeMonitor());
    }

    public void onCreate(Bundle savedInstanceState) {

    }

    public void onStart() {

    }

    public void onRestart() {

    }

    public void onResume() {

    }

    /**
     * GarenaExtend.onPause currently has an empty body.
     */
    public void onPause() {
        GarenaExtend.onPause();
    }

    public void onNewIntent(Intent intent) {

    }

    public void onStop() {

    }

    /**
     * Lets GarenaExtend release the Facebook client.
     */
    public void onDestroy() {
        GarenaExtend.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Logs the request code, then GarenaExtend decides by that code between payment and login
     * handling.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IMLogger.d("GarenaLifeMonitor onActivityResult requestCode = " + requestCode);
        GarenaExtend.onActivityResult(requestCode, resultCode, data);
    }

    public void onSaveInstanceState(Bundle outState) {

    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }
}
