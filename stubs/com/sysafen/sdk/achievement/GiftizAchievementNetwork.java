// Stand-in for the optional Giftiz achievement module (an engagement service, not rebuilt): see
// LoggingAchievementNetwork.
package com.sysafen.sdk.achievement;

public class GiftizAchievementNetwork extends LoggingAchievementNetwork
{
	@Override
	public String name()
	{
		return "giftiz";
	}
}
