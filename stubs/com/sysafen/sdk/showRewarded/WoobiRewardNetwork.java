// Stand-in for the optional Woobi reward network module (an ad service, not rebuilt): see
// AbsentRewardNetwork.
package com.sysafen.sdk.showRewarded;

public class WoobiRewardNetwork extends AbsentRewardNetwork
{
	@Override
	public String name()
	{
		return "woobi";
	}
}
