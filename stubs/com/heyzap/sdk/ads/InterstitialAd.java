// Stand-in for the Heyzap SDK (an ad service, not rebuilt): fetch loads one interstitial
// (onAvailable on the main looper); display shows it once (onShow, then onHide) and fetches the
// next, as the SDK does by itself.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd
{
	private static final String TAG = "default";
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static boolean sAvailable;

	public static void fetch()
	{
		sHandler.post(new Runnable()
		{
			public void run()
			{
				// Fetching always succeeds here, so onFailedToFetch never fires.
				sAvailable = true;
				HeyzapAds.sListener.onAvailable(TAG);
			}
		});
	}

	public static boolean isAvailable()
	{
		return sAvailable;
	}

	public static void display(Activity activity)
	{
		if (!sAvailable)
		{
			HeyzapAds.sListener.onFailedToShow(TAG);
			return;
		}
		sAvailable = false;
		sHandler.post(new Runnable()
		{
			public void run()
			{
				HeyzapAds.sListener.onShow(TAG);
				HeyzapAds.sListener.onHide(TAG);
				fetch();
			}
		});
	}
}
