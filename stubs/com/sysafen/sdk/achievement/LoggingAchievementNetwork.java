// Shared base of the stand-ins for the optional achievement modules (Bee7, Perk, SessionM, Giftiz,
// Tapstream): a game includes such a module with its engagement service's SDK, which is not here.
// The service's part is to record each achievement reported to it: this logs its name.
package com.sysafen.sdk.achievement;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public abstract class LoggingAchievementNetwork implements AchievementNetwork
{
	private static final String TAG = "FGLSDK::AchievementNetwork";

	@Override
	public void reportAchievement(String name)
	{
		Log.d(TAG, name() + " achievement: " + name);
	}

	@Override
	public void onCreate(Activity activity)
	{
	}

	@Override
	public void onDestroy(Activity activity)
	{
	}

	@Override
	public void onStart(Activity activity)
	{
	}

	@Override
	public void onStop(Activity activity)
	{
	}

	@Override
	public void onPause(Activity activity)
	{
	}

	@Override
	public void onResume(Activity activity)
	{
	}

	@Override
	public boolean onBackPressed(Activity activity)
	{
		return false;
	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig)
	{
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent)
	{
	}
}
