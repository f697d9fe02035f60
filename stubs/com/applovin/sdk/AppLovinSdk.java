// Stand-in for the AppLovin SDK (an ad service, not rebuilt): one SDK instance per process.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk
{
	private static final String TAG = "AppLovinSdk";
	private static final AppLovinSdk sInstance = new AppLovinSdk();

	public static void initializeSdk(Context context)
	{
		Log.d(TAG, "initialized for " + context.getPackageName());
	}

	public static AppLovinSdk getInstance(Context context)
	{
		return sInstance;
	}
}
