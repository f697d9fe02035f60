// Stand-in for the Heyzap SDK (an ad service, not rebuilt): start keeps the listener and fetches
// the first interstitial.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class HeyzapAds
{
	static OnStatusListener sListener;

	public interface OnStatusListener
	{
		void onShow(String tag);

		void onClick(String tag);

		void onHide(String tag);

		void onFailedToShow(String tag);

		void onAvailable(String tag);

		void onFailedToFetch(String tag);

		void onAudioStarted();

		void onAudioFinished();
	}

	public static void start(String publisherId, Activity activity, int flags, OnStatusListener listener)
	{
		// The publisher id and the flags are ignored here.
		sListener = listener;
		InterstitialAd.fetch();
	}
}
