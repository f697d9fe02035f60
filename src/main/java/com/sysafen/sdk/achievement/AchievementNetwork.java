/*
 * Contract that each achievement network implements: AchievementManager relays lifecycle calls and
 * achievement names to it, and name() is its key in the manager's map, where a duplicate name
 * replaces the earlier network.
 */
package com.sysafen.sdk.achievement;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public interface AchievementNetwork
{
	void reportAchievement(String name);
	
	void onCreate(Activity activity);
	void onDestroy(Activity activity);
	void onStart(Activity activity);
	void onStop(Activity activity);
	void onPause(Activity activity);
	void onResume(Activity activity);
	boolean onBackPressed(Activity activity);
	void onConfigurationChanged(Activity activity, Configuration newConfig);
	void onNewIntent(Activity activity, Intent intent);
	
	String name();
}
