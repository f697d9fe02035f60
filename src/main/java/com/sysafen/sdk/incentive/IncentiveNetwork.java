/*
 * Contract each incentive network implements so IncentiveManager can register it under name() and
 * forward lifecycle calls and incentive prompts to it.
 */
package com.sysafen.sdk.incentive;

import android.app.Activity;

public interface IncentiveNetwork {
    public String	name();
    
	public void		onCreate(Activity activity);
	public void		onDestroy(Activity activity);

	public void		onStart(Activity activity);
	public void		onStop(Activity activity);

	public void		onPause(Activity activity);
	public void		onResume(Activity activity);

	public void		promptIncentive(Activity activity, String incentiveName, String incentiveText);
}
