/*
 * Reports whether the display has a cutout and how many pixels of it to keep clear of, returned as
 * a decimal string. On Android P and later the answer comes from the window's DisplayCutout. It
 * picks the safe inset on the side that matches the last orientation code recorded by a shared
 * orientation listener. On older systems it branches on Build.MANUFACTURER to reflective or
 * system-feature probes, then uses either fixed heights or the status bar height.
 * NotchInScreenInfo calls InitScreenOrientationChange on every call, but the listener is created
 * only once, so the recorded orientation lives in static state across calls.
 */
package com.ixtefen.game.hdltw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;

import java.lang.reflect.Method;

public class NotchScreen {
	
	/**
	 * Created lazily by InitScreenOrientationChange and never disabled in this class; a non-null
	 * value means the listener is already registered and screenCurOrient is being updated.
	 */
	private static OrientationEventListener mOrientationListener;
	/** 1：竖屏，2：左横屏，3：反向竖屏，4：右横屏 */
	private static int screenCurOrient = 2;
	/**
	 * Can be called repeatedly: only the first call, while the listener is null, creates and
	 * enables it, so contexts passed on later calls are ignored. Until the first usable event
	 * arrives, screenCurOrient keeps its starting value 2.
	 */
	public static void InitScreenOrientationChange(Context context)
	{
		if (mOrientationListener == null)
		{
			mOrientationListener = new OrientationEventListener(context) {
				@Override
				public void onOrientationChanged(int rotation) {
					int curOrient;
					// An unknown orientation is only logged and leaves the stored code unchanged.
					if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
						Log.d("\u93b5\u5b2b\u6e80\u93c3\u5b2d\u6d46",  "\u93b5\u5b2b\u6e80\u9a9e\u866b\u6581:" + rotation);
					} else
					{
						boolean bFind = true;
						// Only readings strictly within 10 degrees of 90, 180, 270 or 0 change the
						// stored code. For example, 95 gives 4 and 275 gives 2, while 45 or
						// exactly 100 falls through and keeps the previous code.
						if (rotation > 80 && rotation < 100)
						{
							curOrient = 4;
						} else if (rotation > 170 && rotation < 190)
						{
							curOrient = 3;
						} else if (rotation > 260 && rotation < 280)
						{
							curOrient = 2;
						} else if (rotation > 350 || rotation < 10)
						{
							// Wraps around zero: both 355 and 5 map to code 1.
							curOrient = 1;
						} else
						{
							bFind = false;
							curOrient = -1;
						}
						if (bFind)
						{
							screenCurOrient = curOrient;
						}
					}
				}
			};
			mOrientationListener.enable();
		}
	}
	
	public static boolean hasNotchInScreen(Activity activity) {
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// On P and later, any non-null cutout from the root window insets counts as a notch,
			// whatever its size.
			View decorView = activity.getWindow().getDecorView();
			android.view.WindowInsets insets = decorView.getRootWindowInsets();
			android.view.DisplayCutout cutout = insets.getDisplayCutout();
			if (cutout != null) {
				ret = true;
			}
		} else {
			String brand = Build.MANUFACTURER;
			//判断厂商
			if (brand.equalsIgnoreCase("HUAWEI")) {
				ret = hasNotchHw(activity);
			} else if (brand.equalsIgnoreCase("xiaomi")) {
				ret = hasNotchXiaoMi(activity);
			} else if (brand.equalsIgnoreCase("oppo")) {
				ret = hasNotchOPPO(activity);
			} else if (brand.equalsIgnoreCase("vivo")) {
				ret = hasNotchVIVO(activity);
			}
		}
		return ret;
	}
	
	public static String NotchInScreenInfo(Activity activity)
	{
		boolean hasNotch = false;
		int height = 0;
		// Started here so that later calls see the latest orientation; on the first call the
		// switch below still uses whatever screenCurOrient held before any event arrived.
		InitScreenOrientationChange(activity);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			View decorView = activity.getWindow().getDecorView();
			android.view.WindowInsets insets = decorView.getRootWindowInsets();
			android.view.DisplayCutout cutout = insets.getDisplayCutout();
			if (cutout != null) {
				int safeInsetTop = cutout.getSafeInsetTop();
				int safeInsetBottom = cutout.getSafeInsetBottom();
				int safeInsetLeft = cutout.getSafeInsetLeft();
				int safeInsetRight = cutout.getSafeInsetRight();
				int curInset = 0;
				// Maps the orientation code to the edge it reads: 1 reads the top inset, 2 the
				// left, 3 the bottom and 4 the right; any other code leaves 0.
				switch (screenCurOrient)
				{
					case 1:
					{
						curInset = cutout.getSafeInsetTop();
					}
					break;
					case 2:
					{
						curInset = cutout.getSafeInsetLeft();
					}
					break;
					case 3:
					{
						curInset = cutout.getSafeInsetBottom();
					}
					break;
					case 4:
					{
						curInset = cutout.getSafeInsetRight();
					}
					break;
				}
				// fall back to the first non-zero inset: right, left, bottom, top
				if (curInset == 0)
				{
				    // For instance, code 1 with a top inset of 0, a right inset of 0 and a left
				    // inset of 96 yields 96.
				    if (safeInsetRight != 0)
                    {
                       curInset = safeInsetRight;
                    }
                    else if (safeInsetLeft != 0)
                    {
					   curInset = safeInsetLeft;
				    }
				    else if (safeInsetBottom != 0)
				    {
					   curInset = safeInsetBottom;
				    }
				    else if (safeInsetTop != 0)
				    {
					   curInset = safeInsetTop;
				    }
				}
				height = curInset;
				// On P and later a cutout always reports a notch, even when every inset is zero
				// and the height stays 0.
				hasNotch = true;
			}
		}
		else
		{
			String brand = Build.MANUFACTURER;
			//判断厂商
			if (brand.equalsIgnoreCase("HUAWEI")) {
				hasNotch = hasNotchHw(activity);
				// Takes the second element of the reflected size array; when reflection fails,
				// that array is {0, 0}, which gives 0.
				height = getNotchSizeAtHuawei(activity)[1];		
			} else if (brand.equalsIgnoreCase("xiaomi")) {	
				hasNotch = hasNotchXiaoMi(activity);
				// Uses the platform status bar height as the notch height.
				height = getStatusBarHeight(activity);
			} else if (brand.equalsIgnoreCase("oppo")) {
				hasNotch = hasNotchOPPO(activity); 
				// Fixed heights for these two branches; they survive only when the matching probe
				// reports a notch.
				height = 80;
			} else if (brand.equalsIgnoreCase("vivo")) {
				hasNotch = hasNotchVIVO(activity); 
				height = 27;
			}
		}
		// Every path that found no notch, including manufacturers outside the four checked names,
		// returns 0.
		if (hasNotch == false)
		{
			height = 0;
		}
		return Integer.toString(height);
	}
	
	
	/**
	 * Invokes a static isFeatureSupport(int) on a class looked up by name, passing a fixed flag. A
	 * lookup or invocation failure, a null result or a non-boolean result is caught and ends in
	 * false.
	 */
	private static boolean hasNotchVIVO(Activity activity)
	{
		boolean ret = false;
		
		try {
            Class<?> ftFeature = Class.forName("android.util.FtFeature");
            //获取对应的方法
            Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            //方法执行
            ret = (boolean) method.invoke(ftFeature, 0x00000020 );
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
		return ret;
	}
	
	/**
     * 判断是否是OPPO的刘海屏
     */
    private static boolean hasNotchOPPO(Activity activity) {
        return activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }


	/**
     * 判断是否是XiaoMi的刘海屏
     */
    private static boolean hasNotchXiaoMi(Activity activity) {
    	// Reads a system property through SystemProperties.getInt via reflection, with 0 as the
    	// default when the property is absent. Only the value 1 means a notch, and any reflection
    	// failure returns false.
    	int value = 0;
        try {
    		@SuppressLint("PrivateApi")
    		Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("getInt", String.class,int.class);
            value = (Integer) get.invoke(c, "ro.miui.notch",0);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
        return value==1;
    }
    
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the platform dimension does not exist, and the result then
        // stays 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = context.getResources().getDimensionPixelSize(resId);
        }
        return result;
    }
      
    /**
     * Calls a static no-argument method on a vendor utility class loaded through the activity's
     * class loader. Every exception is swallowed, so a device without that class gets false.
     */
    private static boolean hasNotchHw(Activity activity){
        boolean ret = false;
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
        }
        return ret;
    }
    
    
    /**
     * Returns the array from the vendor's getNotchSize, or {0, 0} when the class or method is
     * missing or the call throws. The return inside finally makes every path, including uncaught
     * throwables, end by returning ret.
     */
    public static int[] getNotchSizeAtHuawei(Context context) {
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "getNotchSizeAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "getNotchSizeAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "getNotchSizeAtHuawei Exception");
        } finally {
            return ret;
        }
    }
}
