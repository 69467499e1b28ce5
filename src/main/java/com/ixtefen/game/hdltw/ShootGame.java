/*
 * Hosts the game as a Unity player activity and wires third-party SDKs into its lifecycle. Native
 * plugin libraries load when the class loads. onCreate then checks the expansion files through
 * ObbChecker and offers an ignore-or-quit dialog on failure. It also goes fullscreen with cutout
 * layout, stores the application context in a static field, and initializes voice, Firebase and a
 * lifecycle dispatcher. The overridden onStart, onResume, onPause, onStop, onRestart, onDestroy,
 * onNewIntent and onActivityResult forward to that dispatcher after the superclass call, and
 * static helpers expose notch height and locale.
 */
package com.ixtefen.game.hdltw;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine;
import com.google.firebase.FirebaseApp;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.imsdk.android.common.garena.GarenaExtend;
import com.unity3d.player.SplashScreenManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ShootGame extends com.unity3d.player.UnityPlayerActivity {
	private final int PermissionRequestCode = 100;
	/**
	 * Holds the latest intent from onNewIntent or the data from onActivityResult; it is null until
	 * either runs and becomes null again after a result without data.
	 */
	private Intent curIntent = null;
    /**
     * Application context stored during onCreate; the static getters see null before that.
     */
    private static Context g_Context = null;
    private static boolean g_sEnabelBugly = true;
	
	/**
	 * Runs once when the class loads, before any activity instance exists, and loads three native
	 * libraries in this order.
	 */
	static
	{
        loadPluginByReflection("TDataMaster");
        loadPluginByReflection("tersafe");
        loadPluginByReflection("gcloud");
	}
	
	/**
	 * Tries a plugin loader class looked up by name with a static loadLibrary(String). If that
	 * class, method or call throws, it falls back to System.loadLibrary with the same name.
	 */
	public static void loadPluginByReflection(String pluginName) {
        Class<?> cls;
        try {
            cls = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method method = cls.getDeclaredMethod("loadLibrary", String.class);
            method.invoke(cls, pluginName);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                System.loadLibrary(pluginName);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }


	
	public static Context getContextInstance()
	{
		return ShootGame.g_Context;
	}
	
	public ShootGame() {
		super();
		Log.i("com.ixtefen.game.hdltw", " ShootGame()  end");
	}
	
	public Intent getCurIntent()
	{
		return curIntent;
	}
	
	/**
	 * Applied from onCreate and again on every focus gain, hiding both system bars in sticky
	 * immersive mode.
	 */
	private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the reflective flag is set before the activity's own
		// setup.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			closeAndroidPDialog();
		}

		// Both the splash manager and the activity's private preferences are marked with the
		// permissions-clicked flag before the superclass onCreate runs.
		SplashScreenManager.SetPremissionsClicked(true);
		getPreferences(MODE_PRIVATE).edit().putBoolean("Premissions_Clicked", true).apply();
		super.onCreate(savedInstanceState);

		// A failed check only shows the dialog; creation continues either way, and the game keeps
		// running unless the user picks quit.
		boolean bSucc = ObbChecker.CheckObbValid(this);
		if ( !bSucc )
		{
			ShowObbFailDialog();
		}
		setLan();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
	        WindowManager.LayoutParams lp = getWindow().getAttributes();
	        // Lets the window draw into the cutout area along the short edges; NotchInScreenInfo
	        // reports the inset that content should keep clear of.
	        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
	        getWindow().setAttributes(lp);
	        Log.i("ShootGame", "Android P");
	    }
	    hideSystemUI();
		
    	// Set after super.onCreate; getContextInstance and getCurLocaleInfo depend on it.
    	g_Context = getApplicationContext();
    	Log.i("com.ixtefen.game.hdltw", "getApplicationContext success");

    	GCloudVoiceEngine.getInstance().init(this.getApplicationContext(), this);

        Log.i("com.ixtefen.game.hdltw", "GCloudVoice onCreate");
        Log.i("com.ixtefen.game.hdltw", "ShootGame onCreate");
        FirebaseApp.initializeApp(this);
        Log.i("com.ixtefen.game.hdltw", "FirebaseApp.initializeApp");

		// Both observers are registered by class name before onCreate is forwarded to the
		// dispatcher.
		GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
		GCloudAppLifecycle.Instance.addObserverByName("com.tencent.tdm.gcloud.lifecycle.PluginReportLifecycle");

		GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);

	}
	/**
	 * Uses reflection to set a hidden boolean field on the current ActivityThread object; any
	 * failure is printed and ignored, so startup continues.
	 */
	private void closeAndroidPDialog() {
		try {
			Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
			Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
			declaredConstructor.setAccessible(true);
			Class<?> threadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = threadClass.getDeclaredMethod("currentActivityThread").invoke(null);
			Field warningShown = threadClass.getDeclaredField("mHiddenApiWarningShown");
			warningShown.setAccessible(true);
			warningShown.setBoolean(activityThread, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
    }

	/**
	 * Texts come from string resources looked up by name, with English fallbacks. The negative
	 * button, labelled Ignore by default, only closes the dialog, while the positive one ends the
	 * process through System.exit(0).
	 */
	private void ShowObbFailDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String title = GetStringByKey("obb_error_title", "Error");
		String text = GetStringByKey("obb_error_text", "Package is broken, Please re-download from googleplay.");
		String ok = GetStringByKey("obb_error_ok", "Ignore");
		String quit = GetStringByKey("obb_error_quit", "Quit");
		
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		builder.create().show();
	}
	
	private String GetStringByKey(String key, String defValue)
	{
		Resources res = this.getResources();
		// getIdentifier returns 0 for a missing resource; both a missing and an empty string fall
		// back to defValue.
		int id = res.getIdentifier(key, "string", this.getPackageName());
		if (id == 0)
		{
			return defValue;
		}
		String strVal = res.getString(id);
		if (strVal.isEmpty())
		{
			return defValue;
		}
		return strVal;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to the extension hook and is stored as curIntent before the superclass
		// and the dispatcher see it.
		Log.i("com.ixtefen.game.hdltw resultCode", Integer.toString(resultCode));
		GarenaExtend.onActivityResult(requestCode, resultCode, data);
    	this.curIntent = data;
    	super.onActivityResult(requestCode, resultCode, data);
        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
	}
    /**
     * Returns the notch height as a decimal string, 0 when no notch is found; each call also makes
     * sure the orientation listener is running.
     */
    public String GetNotchHeight()
    {
    	return NotchScreen.NotchInScreenInfo(this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	Log.i("com.ixtefen.game.hdltw", "onNewIntent");
    	this.curIntent = intent;
    	super.onNewIntent(intent);
        GCloudAppLifecycle.Instance.onNewIntent(intent);
    }
	
	@Override
	protected void onDestroy() {
		// Extension teardown runs before the superclass destroy, and the dispatcher receives
		// onDestroy last.
		GarenaExtend.onDestroy();
		super.onDestroy();
        GCloudAppLifecycle.Instance.onDestroy();
	}

	@Override 
	protected void onPause() {
		super.onPause();
		GarenaExtend.onPause();

        GCloudAppLifecycle.Instance.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
        GCloudAppLifecycle.Instance.onResume();
	}

    @Override
    public void onRestart() {
        super.onRestart();
        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    public void onStop() {
        super.onStop();
        GCloudAppLifecycle.Instance.onStop();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLan();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Reapplies fullscreen each time the window regains focus, for example after a dialog
		// closes.
		if (hasFocus) {
	        hideSystemUI();
	    }
	}
	
    /**
     * Assigns the current locale back to itself and pushes the configuration with the current
     * display metrics, so the language in effect does not change here. It is called from onCreate
     * and on each configuration change.
     */
    private void setLan() {
        Resources resources = this.getResources(); //获得应用程序的 Resources 对象
        Configuration conf = resources.getConfiguration(); //获得设置对象的 Configuration 对象 
        DisplayMetrics dm = resources.getDisplayMetrics(); //获得屏幕参数：主要是分辨率，像素等
        conf.locale = resources.getConfiguration().locale; //设置语言类别
        Log.i("com.ixtefen.game.hdltw", "setLan country " + conf.locale.getCountry() + " lan " + conf.locale.getLanguage());
        resources.updateConfiguration(conf, dm);
    }
    
    /**
     * Returns language and country joined by a hyphen, such as en-US, or an empty string when
     * onCreate has not yet stored the context.
     */
    public static String getCurLocaleInfo() {
        Context context = getContextInstance();
        String locale = "";
        if (context != null) {
            Resources resources = context.getResources(); //获得应用程序的 Resources 对象
            Configuration conf = resources.getConfiguration(); //获得设置对象的 Configuration 对象
            conf.locale = resources.getConfiguration().locale; //设置语言类别
            locale = conf.locale.getLanguage() + "-" + conf.locale.getCountry();
        } else {
            Log.i("com.ixtefen.game.hdltw", "getCurLocaleInfo getContextInstance null error");
        }
        Log.i("com.ixtefen.game.hdltw", "getCurLocaleInfo return " + locale);
        return locale;
    }
}
