/*
 * Decides at startup whether the installed expansion files are usable. Settings come from a
 * settings.xml that getXml parses into a Bundle. When its useObb flag is set, getObbPath finds the
 * main and patch .obb files for the current version code, renaming them into place if needed.
 * getMd5 then hashes the tail of each file, and that hash must appear as a key in the same
 * settings. CheckObbValid runs the whole check and caches useObb in static fields, which IsUseObb
 * reads or fills lazily on its own.
 */
package com.ixtefen.game.hdltw;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ObbChecker {
	static String LogTag = "ObbChecker";
	/**
	 * Set once either CheckObbValid or IsUseObb has read the settings, so IsUseObb parses the XML
	 * at most once.
	 */
	static Boolean s_inited = false;
	static Boolean s_useObb = false;
	/**
	 * Returns the paths of the main and patch files, main first when both exist, named from the
	 * installed versionCode. An empty array means no file was found, storage was not mounted, the
	 * folder is missing, the version is not positive or the package lookup failed.
	 */
	private static String[] getObbPath(Context context)
	{
    	String packageName = context.getPackageName();
    	Vector<String> res = new Vector<String>();
    	try {
			int version = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
	        String obbMountedStatus = Environment.getExternalStorageState();
	        
        	if(obbMountedStatus.equals(Environment.MEDIA_MOUNTED)) {
	        	
	            File storageDir = Environment.getExternalStorageDirectory();
	            // Example: for package a.b at version 7, this folder is <external
	            // storage>/Android/obb/a.b, and it is searched for main.7.a.b.obb and
	            // patch.7.a.b.obb.
	            File obbDir = new File(storageDir.toString() + "/Android/obb/" +packageName);
	            
	            if( obbDir.exists() && version > 0 ) {
	            	String obbName = "main." + version + "." + packageName + ".obb";
	            	String obbfileName = obbDir + File.separator + obbName;
	            	File thisFile = new File(obbfileName);
	            	if (thisFile.isFile()){
	            		res.add(obbfileName);
		            	Log.d(LogTag, obbfileName + " exist");
	            	}
	            	else{
	            		Log.d(LogTag, obbfileName + " not exist");
	            	}
	            	
	            	String patchName = "patch." + version + "." + packageName + ".obb";
	            	String obbpatchfileName = obbDir + File.separator + patchName;
	            	
	            	File patchFile = new File(obbpatchfileName);
	            	if (patchFile.isFile() ){
	            		res.add(obbpatchfileName);
		            	Log.d(LogTag, obbpatchfileName + " exist");
	            	}
	            	else{
		            	Log.d(LogTag, obbpatchfileName + " not exist");
	            	}
	            	
	            	// The folder is scanned only when neither expected name exists. Any file whose
	            	// name merely contains an expected name is renamed to it, so main.7.a.b.obb.1
	            	// becomes main.7.a.b.obb.
	            	if ( res.size() == 0 ) {
	            		Log.d(LogTag, "no valid obb found. try to rename");
	            		// A folder that can't be listed gives null, which holds no files.
	            		File[] files = obbDir.listFiles();
	            		for ( File file : files != null ? files : new File[0] ) {
						Log.d(LogTag, "find file: " + file);
						
						String originName = file.getName();
						
						if ( originName.indexOf(obbName) >= 0 ) {							
							Log.d(LogTag, "rename " + originName + " to " + obbfileName);
							
							// Only a successful rename adds the path; when the rename fails, the
							// file stays where it is and the caller receives fewer paths.
							if ( file.renameTo(new File(obbfileName)) ){
								Log.d(LogTag, "rename " + file + " to " + obbfileName + " succeed");
								res.add(obbfileName);
							} else {
								Log.d(LogTag, "rename " + file + " to " + obbfileName + " failed" );
							}
						} else if ( originName.indexOf(patchName) >= 0 ) {
							Log.d(LogTag, "rename " + originName + " to " + obbpatchfileName);
							if ( file.renameTo(new File(obbpatchfileName)) ) {
								Log.d(LogTag, "rename " + originName + " to " + obbpatchfileName + " succeed");
								res.add(obbpatchfileName);
							} else {
								Log.d(LogTag, "rename " + originName + " to " + obbpatchfileName + " failed" );
							}
						}
	            		}
	            	}
	            }
			}
    	} catch (PackageManager.NameNotFoundException e) {
    		return new String[0];
    	}
       	return res.toArray(new String[res.size()]);
	}
	
	/**
	 * Returns a 32-character lowercase hex MD5 of at most the last 65,558 bytes of the file (64
	 * KiB plus 22), or null when the file cannot be opened or read.
	 */
	private static String getMd5(String localpath)
	{
		MessageDigest messageDigest;
		FileInputStream in = null;
		try {
			Log.d(LogTag, "path = "+localpath);
			messageDigest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(localpath);
			
			File file = new File(localpath);
			// hash only the trailing part of the file
			long skipnum = file.length()-Math.min(file.length(), 64 * 1024 + 22);
			in.skip(skipnum);
			byte[] buf = new byte[1024];
			int len = 0;
			// The first pass updates with length 0, which adds nothing; after that, each read of
			// up to 1024 bytes is fed in until read returns -1.
			while (len != -1)
			{
			    messageDigest.update(buf, 0, len);
			    len = in.read(buf);
			}
			BigInteger bigInt = new BigInteger(1, messageDigest.digest());
			String localMd5 = bigInt.toString(16) ;
			
			// BigInteger drops leading zero digits, so the hex is left-padded back to 32
			// characters; a digest whose first byte is 0x0f would otherwise print only 31 digits.
			if ( localMd5.length() < 32 ){
				localMd5 = "00000000000000000000000000000000".substring(0, 32 - localMd5.length()) + localMd5;
			}
			
			Log.d(LogTag, "md5 = "+localMd5);
			return localMd5;
		} catch (IOException | NoSuchAlgorithmException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * Flattens settings.xml into a Bundle keyed by each element's name attribute and typed by its
	 * tag: integer, string, bool or float, with any other tag ignored. Any exception, including a
	 * number that fails to parse, stops reading and returns the entries collected so far. An
	 * unreadable file therefore gives an empty Bundle.
	 */
	private static Bundle getXml(Context context)
	{
		Bundle data = new Bundle();
		InputStream is = null;
		try {
			// A file at this path is preferred; otherwise the copy packaged in the assets is
			// opened.
			File hotfixsetting = new File(context.getPackageCodePath(), "assets/bin/Data/settings.xml");
			if (hotfixsetting.exists()) {
				is = new FileInputStream(hotfixsetting);
			} else {
				is = context.getAssets().open("bin/Data/settings.xml");
			}
			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XmlPullParser pullParser = parserFactory.newPullParser();
			pullParser.setInput(is, null);
			int eventType = pullParser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT){
    			switch (eventType){
				    case XmlPullParser.START_TAG:{
				    	int count = pullParser.getAttributeCount();
				    	// Elements with no attributes, or whose first attribute is not name, are
				    	// skipped; the continue restarts the while loop with the event already
				    	// advanced.
				    	if ( count == 0){
				    		eventType = pullParser.next();
				    		continue;
				    	}
				    	String tag = pullParser.getName();
				    	if (!pullParser.getAttributeName(0).equals("name")){
				    		eventType = pullParser.next();
				    		continue;
    				    }
				    	String key = pullParser.getAttributeValue(0);
    				    if (tag.equalsIgnoreCase("integer")){
	    					// nextText consumes the element's text and leaves the parser on its
	    					// end tag, so the next() below moves past the element; for example,
	    					// <bool name="useObb">true</bool> stores useObb as true.
	    					data.putInt(key, Integer.parseInt(pullParser.nextText()));
	    				}
	    				else if (tag.equalsIgnoreCase("string")){
	    					data.putString(key, pullParser.nextText());
	    				}
	    				else if (tag.equalsIgnoreCase("bool")){
	    					data.putBoolean(key, Boolean.parseBoolean(pullParser.nextText()));
	    				}
	    				else if (tag.equalsIgnoreCase("float")){
    						data.putFloat(key, Float.parseFloat(pullParser.nextText()));
    					}
    				}
    			}
    			eventType = pullParser.next();
	        }

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return data;
	}

	/**
	 * Returns true without touching any file when useObb is false or absent, because a missing
	 * boolean reads as false. Otherwise it fails when no file is found or when any file's hash is
	 * not a key in the settings Bundle; only the key's presence is checked, not its value.
	 */
	public static Boolean CheckObbValid(Context context)
	{
		// Marked before parsing, so a later IsUseObb call reuses the flag set here instead of
		// reading the XML again.
		s_inited = true;
		Bundle data = getXml(context);
		s_useObb = data.getBoolean("useObb");
		if (s_useObb == false)
		{
			Log.d(LogTag, "useObb = false");
			Log.d(LogTag, "CheckObb succeed");
			return true;
		} else
		{
			Log.d(LogTag, "useObb = true");
			String []obbPathList = ObbChecker.getObbPath(context);
			if (obbPathList.length == 0)
			{
				Log.d(LogTag, "obb file not exist");
				return false;
			} else
			{
				for (int i = 0; i < obbPathList.length; ++i)
				{
					String md5 = ObbChecker.getMd5(obbPathList[i]);
					if (!data.containsKey(md5)){
						Log.d(LogTag, obbPathList[i] + " md5 not matched. " + md5);
						return false;
					}
					else{
						Log.d(LogTag, obbPathList[i] + " md5 matched. " + md5);
					}
				}
				Log.d(LogTag, "CheckObb succeed");
				return true;
			}
		}
	}
	
	/**
	 * Reads the flag on first use and then returns the cached value; after CheckObbValid has run,
	 * it returns that call's flag without parsing.
	 */
	public static boolean IsUseObb(Context context)
	{
		if (s_inited == false)
		{
			Bundle data = getXml(context);
			s_useObb = data.getBoolean("useObb");
			s_inited = true;
		}
		return s_useObb;
	}
}
