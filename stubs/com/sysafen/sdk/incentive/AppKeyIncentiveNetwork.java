// Stand-in for the optional AppKey incentive module (an engagement service, not rebuilt). The
// service's part is to enable the incentive that the game prompts for: it reports it enabled at once.
package com.sysafen.sdk.incentive;

import android.app.Activity;

import com.sysafen.sdk.FGLReceiver;

public class AppKeyIncentiveNetwork implements IncentiveNetwork
{
	@Override
	public String name()
	{
		return "appkey";
	}

	@Override
	public void onCreate(Activity activity)
	{
	}

	@Override
	public void onDestroy(Activity activity)
	{
	}

	@Override
	public void onStart(Activity activity)
	{
	}

	@Override
	public void onStop(Activity activity)
	{
	}

	@Override
	public void onPause(Activity activity)
	{
	}

	@Override
	public void onResume(Activity activity)
	{
	}

	@Override
	public void promptIncentive(Activity activity, String incentiveName, String incentiveText)
	{
		FGLReceiver.onIncentiveEnabled(activity, incentiveName, name());
	}
}
