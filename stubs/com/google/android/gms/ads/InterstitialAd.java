// Stand-in for Google Mobile Ads (an ad service, not rebuilt): an interstitial that needs an ad
// unit id and a listener; loadAd loads one ad (onAdLoaded on the main looper), show plays it
// once (onAdOpened, then onAdClosed) and the next show needs a new load.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAdUnitId;
	private AdListener mListener;
	private boolean mLoaded;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener)
	{
		mListener = listener;
	}

	public void loadAd(AdRequest request)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// A null or empty unit id fails the load here; the SDK throws when none is set.
				if (mAdUnitId == null || mAdUnitId.isEmpty())
				{
					mListener.onAdFailedToLoad(1);
				}
				else
				{
					mLoaded = true;
					mListener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded()
	{
		return mLoaded;
	}

	public void show()
	{
		if (!mLoaded)
			return;
		mLoaded = false;
		mHandler.post(new Runnable()
		{
			public void run()
			{
				mListener.onAdOpened();
				mListener.onAdClosed();
			}
		});
	}
}
