// Stand-in for the AdBuddiz SDK (an ad service, not rebuilt): cacheAds caches one ad for the
// publisher key (didCacheAd on the main looper); showAd shows it once (didShowAd, then didHideAd)
// and caches the next.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdBuddiz
{
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static String sPublisherKey;
	private static AdBuddizDelegate sDelegate;
	private static boolean sCached;

	public static void setLogLevel(AdBuddizLogLevel level)
	{
	}

	public static void setPublisherKey(String publisherKey)
	{
		sPublisherKey = publisherKey;
	}

	public static void setDelegate(AdBuddizDelegate delegate)
	{
		sDelegate = delegate;
	}

	public static void cacheAds(final Activity activity)
	{
		sHandler.post(new Runnable()
		{
			public void run()
			{
				if (sPublisherKey != null)
				{
					sCached = true;
					if (sDelegate != null)
						sDelegate.didCacheAd();
				}
			}
		});
	}

	public static void showAd(final Activity activity)
	{
		sHandler.post(new Runnable()
		{
			public void run()
			{
				if (!sCached)
				{
					sDelegate.didFailToShowAd(sPublisherKey == null ? AdBuddizError.MISSING_PUBLISHER_KEY : AdBuddizError.NO_MORE_AVAILABLE_CACHED_ADS);
					return;
				}
				sCached = false;
				sDelegate.didShowAd();
				sDelegate.didHideAd();
				cacheAds(activity);
			}
		});
	}
}
