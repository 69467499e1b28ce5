package com.ixtefen.game.hdltw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the game in its Android host: launches ShootGame as Android does, makes the calls the
 * Unity scripts make and prints their results, then closes the activity. Run by `mvn -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<ShootGame> controller = Robolectric.buildActivity(ShootGame.class, launch).setup();
        ShootGame activity = controller.get();

        System.out.println("ObbChecker.IsUseObb: " + ObbChecker.IsUseObb(activity));
        System.out.println("GetNotchHeight: " + activity.GetNotchHeight());
        System.out.println("getCurLocaleInfo: " + ShootGame.getCurLocaleInfo());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("OBB failure dialog showing: " + (dialog != null && dialog.isShowing()));

        controller.pause().stop().destroy();
        System.out.println("ShootGame destroyed: " + activity.isDestroyed());
    }
}
