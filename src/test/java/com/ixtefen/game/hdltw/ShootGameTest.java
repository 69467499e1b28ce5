/*
 * Drives ShootGame through Robolectric and checks what it does through the logs the SDK classes
 * write, its window, its preferences and any dialog it shows. HotfixGame points ObbChecker at a
 * temporary settings file so the broken-package path can be reached, and notchHeightWith feeds a
 * display cutout into the window before GetNotchHeight is read. T.mGlobalActivityUpToDate is
 * static, so it is cleared after each test.
 */
package com.ixtefen.game.hdltw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.FirebaseApp;
import com.tencent.imsdk.android.tools.T;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShootGameTest {

    /** The game with its package code path in a folder, where ObbChecker looks for a hotfix settings file. */
    public static class HotfixGame extends ShootGame {
        /**
         * Static because Robolectric creates the activity from its class, so the folder can't be
         * passed in; it must be set before buildActivity.
         */
        static File codeDir;

        @Override
        public String getPackageCodePath() {
            return codeDir.getPath();
        }
    }

    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static ActivityController<ShootGame> launch() {
        // setup() runs create through resume and makes the activity visible, so a launch already
        // logs onCreate, onStart and onResume.
        return Robolectric.buildActivity(ShootGame.class).setup();
    }

    @After
    public void clearHostState() {
        T.mGlobalActivityUpToDate = null;
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void launchSetsUpTheGame() {
        // With g_Context cleared the locale is an empty string; after launch the fr-rFR qualifier
        // is expected as fr-FR.
        ReflectionHelpers.setStaticField(ShootGame.class, "g_Context", null);
        assertEquals("", ShootGame.getCurLocaleInfo());

        ShootGame game = launch().get();

        assertTrue(game.getPreferences(0).getBoolean("Premissions_Clicked", false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("fr-FR", ShootGame.getCurLocaleInfo());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking with the three flags checks only that each is set, whatever other visibility
        // bits are on.
        assertEquals(hidden, game.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        assertEquals(game.getPackageName(), FirebaseApp.getInstance().getApplicationContext().getPackageName());
        assertEquals(1, logs("GCloudVoiceEngine").size());
        assertEquals(List.of("addObserverByName com.tencent.gcloud.GCloudAppLifecycleListener",
                "addObserverByName com.tencent.tdm.gcloud.lifecycle.PluginReportLifecycle",
                "onCreate ShootGame", "onStart", "onResume"), logs("GCloudAppLifecycle"));
    }

    @Test
    public void brokenObbShowsTheFailDialogAndIgnoreClosesIt() throws Exception {
        HotfixGame.codeDir = Files.createTempDirectory("code").toFile();
        ObbCheckerTest.hotfixSettings(HotfixGame.codeDir, true);

        // The settings ask for OBB but no expansion file is written, so the launch is expected to
        // end with the failure dialog up.
        Robolectric.buildActivity(HotfixGame.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Package is broken, Please re-download from googleplay.", shadowOf(dialog).getMessage().toString());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog buttons post their dismiss to the main looper, so it is idled before
        // isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void activityResultsAndIntentsAreRouted() {
        ActivityController<ShootGame> controller = launch();
        ShootGame game = controller.get();
        Intent payment = new Intent("payment");
        // This request code is expected to reach the payment platform and also become the current
        // intent.
        game.onActivityResult(4658, Activity.RESULT_OK, payment);
        assertSame(payment, game.getCurIntent());
        assertEquals(1, logs("GGAndroidPaymentPlatform").size());

        Intent login = new Intent("login");
        game.onActivityResult(64206, Activity.RESULT_OK, login);
        // While T.mGlobalActivityUpToDate is null the sign-in result is not passed to GGPlatform;
        // once it holds the game, the same call is.
        assertTrue(logs("GGPlatform").isEmpty());
        T.mGlobalActivityUpToDate = game;
        game.onActivityResult(64206, Activity.RESULT_OK, login);
        assertEquals(1, logs("GGPlatform").size());
        assertEquals(1, logs("GGAndroidPaymentPlatform").size());

        Intent next = new Intent("next");
        // newIntent arrives through onNewIntent, which is expected to replace the current intent.
        controller.newIntent(next);
        assertSame(next, game.getCurIntent());
    }

    @Test
    public void lifecycleIsForwarded() {
        ActivityController<ShootGame> controller = launch();
        // Clearing the launch logs leaves only the calls this chain makes, each expected to be
        // forwarded in order.
        ShadowLog.clear();
        controller.pause().stop().restart().resume().pause().stop().destroy();
        assertEquals(List.of("onPause", "onStop", "onRestart", "onStart", "onResume", "onPause", "onStop", "onDestroy"),
                logs("GCloudAppLifecycle"));
        assertEquals(List.of("onActivityDestory"), logs("FBClient"));
    }

    /** Robolectric keeps the display's cutout out of a window's insets, so the test hands it to the window itself. */
    static String notchHeightWith(ShootGame game, DisplayCutout cutout) {
        InsetsController insets = game.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // Copies the live insets state with its sources, adds the cutout and hands it back as a
        // state change; idling lets the window apply it before the height is read.
        InsetsState state = new InsetsState(insets.getState(), true);
        state.setDisplayCutout(cutout);
        insets.onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
        return game.GetNotchHeight();
    }

    @Test
    public void notchHeightFollowsTheCutout() {
        ShootGame game = launch().get();
        assertEquals("0", game.GetNotchHeight());
        // Here the left safe inset is 40 and the top 30, with only a left bounding rect, and 40 is
        // expected, so the top inset alone does not decide it; the next cutout has a top inset and
        // top rect of 60.
        assertEquals("40", notchHeightWith(game, new DisplayCutout(Insets.of(40, 30, 0, 0), new Rect(0, 0, 40, 90), null, null, null)));
        assertEquals("60", notchHeightWith(game, new DisplayCutout(Insets.of(0, 60, 0, 0), null, new Rect(0, 0, 90, 60), null, null)));
    }
}
