// Stand-in for the optional HyprMX reward network module (an ad service, not rebuilt): see
// AbsentRewardNetwork.
package com.sysafen.sdk.showRewarded;

public class HyprMXRewardNetwork extends AbsentRewardNetwork
{
	@Override
	public String name()
	{
		return "hyprmx";
	}
}
