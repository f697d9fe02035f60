// Stand-in for the optional Batch module (an engagement service, not rebuilt): it has nothing to
// offer, so its lifecycle calls do nothing and it handles no push message.
package com.sysafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BatchManager
{
	private static final BatchManager sInstance = new BatchManager();

	public static BatchManager getInstance()
	{
		return sInstance;
	}

	public void onCreate(Activity activity, String gcmSenderId)
	{
	}

	public void onDestroy(Activity activity)
	{
	}

	public void onStart(Activity activity)
	{
	}

	public void onStop(Activity activity)
	{
	}

	public void onNewIntent(Activity activity, Intent intent)
	{
	}

	public boolean onPushMessageReceived(Context context, Intent intent)
	{
		return false;
	}
}
