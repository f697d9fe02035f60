// Shared base of the stand-ins for the optional reward network modules (Mediabrix, HyprMX,
// Pollfish, Supersonic, InMobi, Vungle, Sway, Woobi): a game includes such a module with its ad
// network's SDK, which is not here. Each has nothing to offer: a load answers unavailable at once
// and a show fails, so RewardNetworkManager passes on to the next network.
package com.sysafen.sdk.showRewarded;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public abstract class AbsentRewardNetwork implements RewardNetwork
{
	RewardNetworkListener m_listener;

	@Override
	public void setListener(RewardNetworkListener l)
	{
		m_listener = l;
	}

	@Override
	public void onCreate(Activity activity)
	{
	}

	@Override
	public boolean onBackPressed(Activity activity)
	{
		return false;
	}

	@Override
	public void onResume(Activity activity)
	{
	}

	@Override
	public void onPause(Activity activity)
	{
	}

	@Override
	public void onDestroy(Activity activity)
	{
	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration newConfig)
	{
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent)
	{
	}

	@Override
	public void loadSuccessAd(Activity activity, String strAchievement, String strReward, boolean useGameGUI)
	{
		m_listener.successVideoUnavailable(this);
	}

	@Override
	public void loadHelperAd(Activity activity, String strCaption, String strEnticeText, String strReward, String strButtonLabel, boolean useGameGUI)
	{
		m_listener.helperVideoUnavailable(this);
	}

	@Override
	public void loadNeutralAd(Activity activity, String strCaption, String strBody, boolean useGameGUI)
	{
		m_listener.neutralVideoUnavailable(this);
	}

	@Override
	public void showSuccessAd(Activity activity, String tag)
	{
		m_listener.successVideoFailed(this);
	}

	@Override
	public void showHelperAd(Activity activity, String tag)
	{
		m_listener.helperVideoFailed(this);
	}

	@Override
	public void showNeutralAd(Activity activity, String tag)
	{
		m_listener.neutralVideoFailed(this);
	}

	@Override
	public boolean providesGUI(ChannelType channel)
	{
		return false;
	}

	@Override
	public String tags(ChannelType channel)
	{
		return "";
	}

	@Override
	public String type(ChannelType channel)
	{
		return "video";
	}
}
