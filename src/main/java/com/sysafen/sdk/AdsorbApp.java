package com.sysafen.sdk;

import android.app.Application;
import android.util.Log;

// Application that loads the native library on creation
public class AdsorbApp extends Application {

	private static final String TAG = "FGLSDK::AdsorbApp";

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		try {
			// Load NDK Library
			Log.d(TAG, "attempt to load NDK library");
			// Loads the native library before the base onCreate runs. A missing library or a failed
			// link (an UnsatisfiedLinkError) is caught too, so the app still starts.
			System.loadLibrary("adsorbnative");
		}
		catch (Exception | UnsatisfiedLinkError e) {
			Log.d(TAG, "exception loading NDK library: " + e.toString());
		}
		super.onCreate();
	}
}
