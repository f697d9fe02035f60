// Stand-in for Google Mobile Ads' DFP interstitial (an ad service, not rebuilt): it behaves as the
// plain interstitial does.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd
{
	private final InterstitialAd mAd;

	public PublisherInterstitialAd(Context context)
	{
		mAd = new InterstitialAd(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		mAd.setAdUnitId(adUnitId);
	}

	public void setAdListener(AdListener listener)
	{
		mAd.setAdListener(listener);
	}

	public void loadAd(PublisherAdRequest request)
	{
		// This stub drops the request and its extras and loads a plain request.
		mAd.loadAd(new AdRequest.Builder().build());
	}

	public boolean isLoaded()
	{
		return mAd.isLoaded();
	}

	public void show()
	{
		mAd.show();
	}
}
