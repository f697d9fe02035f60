// Shared base of the stand-ins for the optional interstitial modules (AdVungle, AdChartboost,
// AdInMobi, AdMNectar, AdAmazon, AdBatch, AdAppodeal): a game includes such a module with its ad
// network's SDK, which is not here. Each has nothing to offer: a show fails at once through
// AdShowBase.adFailed(), so the waterfall moves on, and the lifecycle calls do nothing.
package com.sysafen.sdk.showAd;

import android.app.Activity;
import android.content.Context;

public class AbsentAdModule extends AdShowBase
{
	public static void init(Context context)
	{
	}

	public static void showAd(Context context)
	{
		adActivity = (Activity)context;
		adFailed();
	}

	public static boolean isNeeded(Context context)
	{
		return false;
	}

	public static boolean isConfigured(Context context)
	{
		return false;
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static boolean onBackPressed(Activity activity)
	{
		return false;
	}
}
