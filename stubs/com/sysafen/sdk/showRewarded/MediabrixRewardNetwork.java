// Stand-in for the optional Mediabrix reward network module (an ad service, not rebuilt): see
// AbsentRewardNetwork.
package com.sysafen.sdk.showRewarded;

public class MediabrixRewardNetwork extends AbsentRewardNetwork
{
	@Override
	public String name()
	{
		return "mediabrix";
	}
}
