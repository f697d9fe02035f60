// Stand-in for the AppEnvoy SDK (an engagement service, not rebuilt): its setup and events are
// logged.
package com.mobileposse.client.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class CoreSDK
{
	private static final String TAG = "AppEnvoy";
	private static final CoreSDK sInstance = new CoreSDK();

	public static CoreSDK getInstance()
	{
		return sInstance;
	}

	public void verifySDKConfig(Activity activity)
	{
		Log.d(TAG, "verify config");
	}

	public void setUpAppEnvoy(Activity activity)
	{
		Log.d(TAG, "set up");
	}

	public void saveEvent(Context context, String event, String value)
	{
		Log.d(TAG, "event " + event + " " + value);
	}
}
