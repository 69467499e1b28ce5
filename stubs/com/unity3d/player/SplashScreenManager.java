// Stand-in for the Unity engine's splash-screen manager: it only logs the flag it is given.
package com.unity3d.player;

import android.util.Log;

public class SplashScreenManager {
    public static void SetPremissionsClicked(boolean clicked) {
        Log.i("SplashScreenManager", "SetPremissionsClicked " + clicked);
    }
}
