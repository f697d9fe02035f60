// Stand-in for the optional InMobi reward network module (an ad service, not rebuilt): see
// AbsentRewardNetwork.
package com.sysafen.sdk.showRewarded;

public class InMobiRewardNetwork extends AbsentRewardNetwork
{
	@Override
	public String name()
	{
		return "inmobi";
	}
}
