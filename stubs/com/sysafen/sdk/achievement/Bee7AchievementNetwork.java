// Stand-in for the optional Bee7 achievement module (an engagement service, not rebuilt): see
// LoggingAchievementNetwork.
package com.sysafen.sdk.achievement;

public class Bee7AchievementNetwork extends LoggingAchievementNetwork
{
	@Override
	public String name()
	{
		return "bee7";
	}
}
