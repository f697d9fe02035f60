// Stand-in for the optional Tapstream achievement module (an engagement service, not rebuilt): see
// LoggingAchievementNetwork; the install referral forwarded to it is logged too.
package com.sysafen.sdk.achievement;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TapstreamAchievementNetwork extends LoggingAchievementNetwork
{
	@Override
	public String name()
	{
		return "tapstream";
	}

	public static void onReceiveReferral(Context context, Intent intent)
	{
		Log.d("FGLSDK::AchievementNetwork", "tapstream referral: " + intent.getStringExtra("referrer"));
	}
}
