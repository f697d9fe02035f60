// Stand-in for the AppLovin SDK (an ad service, not rebuilt): the interstitial dialog.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;

public interface AppLovinInterstitialAdDialog
{
	void setAdLoadListener(AppLovinAdLoadListener listener);

	void setAdDisplayListener(AppLovinAdDisplayListener listener);

	void setAdClickListener(AppLovinAdClickListener listener);

	void show();
}
