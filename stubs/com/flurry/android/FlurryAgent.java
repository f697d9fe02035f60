// Stand-in for the Flurry analytics SDK (an engagement service, not rebuilt): sessions are logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * These calls only log; Flurry would record the session.
 */
public class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void init(Context context, String apiKey)
	{
		Log.d(TAG, "init " + apiKey);
	}

	public static void onStartSession(Context context, String apiKey)
	{
		Log.d(TAG, "session started");
	}

	public static void onEndSession(Context context)
	{
		Log.d(TAG, "session ended");
	}
}
