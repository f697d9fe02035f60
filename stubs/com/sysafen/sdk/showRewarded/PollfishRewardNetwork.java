// Stand-in for the optional Pollfish reward network module (an ad service, not rebuilt): see
// AbsentRewardNetwork.
package com.sysafen.sdk.showRewarded;

public class PollfishRewardNetwork extends AbsentRewardNetwork
{
	@Override
	public String name()
	{
		return "pollfish";
	}
}
