// Stand-in for the optional SessionM achievement module (an engagement service, not rebuilt): see
// LoggingAchievementNetwork.
package com.sysafen.sdk.achievement;

public class SessionMAchievementNetwork extends LoggingAchievementNetwork
{
	@Override
	public String name()
	{
		return "sessionm";
	}
}
