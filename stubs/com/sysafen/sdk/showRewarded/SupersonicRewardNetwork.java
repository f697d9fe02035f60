// Stand-in for the optional Supersonic reward network module (an ad service, not rebuilt): see
// AbsentRewardNetwork.
package com.sysafen.sdk.showRewarded;

public class SupersonicRewardNetwork extends AbsentRewardNetwork
{
	@Override
	public String name()
	{
		return "supersonic";
	}
}
