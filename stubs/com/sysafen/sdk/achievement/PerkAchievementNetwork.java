// Stand-in for the optional Perk achievement module (an engagement service, not rebuilt): see
// LoggingAchievementNetwork.
package com.sysafen.sdk.achievement;

public class PerkAchievementNetwork extends LoggingAchievementNetwork
{
	@Override
	public String name()
	{
		return "perk";
	}
}
