/*
 * Android application class that loads the native "app" library when the class is first used and
 * stores itself in a static instance during onCreate. Static getters for paths and the user agent
 * read from that instance, so they work only after onCreate has run. Platform features are kept as
 * a shared bit mask that subclasses can add to and any code can test.
 */
package com.evrevel.igl;

import android.content.pm.PackageManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Application extends android.app.Application
{
	/**
	 * Bit flags that can be combined, so each value must use its own bit.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Feature
	{
		int
		Immersive = 0x1,
		Shortcuts = 0x2;
	}

	public static native void onDialogCallback(int dialog_id);

	protected void setPlatformFeatures(@Feature int features) {
		// Bits are only ever added and never cleared. For example, Immersive followed by Shortcuts
		// leaves 0x3.
		platformFeatures |= features;
	}

	public static boolean isFeatureEnabled(@Feature int feature) {
		return (platformFeatures & feature) != 0;
	}

	public static Application instance;
	public String userAgent;

	@Override public void onCreate() {
		super.onCreate();
		Application.instance = this;
		// The CHANNEL metadata is read only when a string resource named selected_store exists.
		// Otherwise userAgent stays null.
		if( getResources().getIdentifier( "selected_store", "string", getPackageName() ) != 0 )
			try {
				userAgent = "flexion-"+instance.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CHANNEL");
			} catch( PackageManager.NameNotFoundException e ) {
				Helper.Log( Helper.TAG, e.getMessage() );
			}
	}

	public static String getAPKPath(){ return instance.getApplicationInfo().sourceDir; }
	public static String getFilesPath(){ return instance.getDir("files", MODE_PRIVATE).getAbsolutePath()+"/"; }
	public static String getExternalFilesPath(){ return instance.getApplicationContext().getExternalFilesDir(null).getAbsolutePath()+"/"; }
	public static String getDocumentsPath(){ return instance.getFilesDir().getAbsolutePath()+"/"; }
	public static String getLibraryPath(){ return instance.getDir("lib", MODE_PRIVATE).getAbsolutePath()+"/"; }
	public static String getCachePath(){ return instance.getCacheDir().getAbsolutePath()+"/"; }
	public static String getUserAgent(){ return instance.userAgent; }

	static { System.loadLibrary( "app" ); }
	/**
	 * This is shared by every caller, because setPlatformFeatures writes to the static field.
	 */
	private static int platformFeatures;

}
