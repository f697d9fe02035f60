// Stand-in for the AppLovin SDK (an ad service, not rebuilt): a dialog whose show loads one ad
// (adReceived on the main looper), displays it and hides it (adDisplayed, then adHidden).
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd
{
	public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Activity activity)
	{
		return new AppLovinInterstitialAdDialog()
		{
			AppLovinAdLoadListener mLoadListener;
			AppLovinAdDisplayListener mDisplayListener;

			public void setAdLoadListener(AppLovinAdLoadListener listener)
			{
				mLoadListener = listener;
			}

			public void setAdDisplayListener(AppLovinAdDisplayListener listener)
			{
				mDisplayListener = listener;
			}

			// This stub drops the click listener, so adClicked never fires, unlike the SDK on a
			// tap.
			public void setAdClickListener(AppLovinAdClickListener listener)
			{
			}

			public void show()
			{
				final AppLovinAd ad = new AppLovinAd() {};
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					public void run()
					{
						if (mLoadListener != null)
							mLoadListener.adReceived(ad);
						if (mDisplayListener != null)
						{
							mDisplayListener.adDisplayed(ad);
							mDisplayListener.adHidden(ad);
						}
					}
				});
			}
		};
	}
}
