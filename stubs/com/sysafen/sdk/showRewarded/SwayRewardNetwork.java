// Stand-in for the optional Sway reward network module (an ad service, not rebuilt): see
// AbsentRewardNetwork.
package com.sysafen.sdk.showRewarded;

public class SwayRewardNetwork extends AbsentRewardNetwork
{
	@Override
	public String name()
	{
		return "sway";
	}
}
