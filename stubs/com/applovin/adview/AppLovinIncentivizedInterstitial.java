// Stand-in for the AppLovin SDK (an ad service, not rebuilt): a rewarded video. preload loads one
// ad (adReceived on the main looper); show plays it once: playback begins, the reward is verified,
// then playback ends fully watched.
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AppLovinAd mAd;

	public static AppLovinIncentivizedInterstitial create(Activity activity)
	{
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(final AppLovinAdLoadListener listener)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				mAd = new AppLovinAd() {};
				// This stub always delivers an ad. The SDK can call failedToReceiveAd instead.
				listener.adReceived(mAd);
			}
		});
	}

	public boolean isAdReadyToDisplay()
	{
		return mAd != null;
	}

	public void show(Activity activity, final AppLovinAdRewardListener rewardListener, final AppLovinAdVideoPlaybackListener playbackListener)
	{
		final AppLovinAd ad = mAd;
		mAd = null;
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Map<String, String> reward = new HashMap<String, String>();
				reward.put("amount", "1");
				playbackListener.videoPlaybackBegan(ad);
				rewardListener.userRewardVerified(ad, reward);
				playbackListener.videoPlaybackEnded(ad, 100.0, true);
			}
		});
	}
}
