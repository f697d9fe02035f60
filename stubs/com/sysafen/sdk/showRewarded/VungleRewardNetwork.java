// Stand-in for the optional Vungle reward network module (an ad service, not rebuilt): see
// AbsentRewardNetwork.
package com.sysafen.sdk.showRewarded;

public class VungleRewardNetwork extends AbsentRewardNetwork
{
	@Override
	public String name()
	{
		return "vungle";
	}
}
