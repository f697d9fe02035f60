// Stand-in for the AdBuddiz SDK (an ad service, not rebuilt).
package com.purplebrain.adbuddiz.sdk;

public interface AdBuddizDelegate
{
	void didCacheAd();

	void didShowAd();

	void didFailToShowAd(AdBuddizError error);

	void didClick();

	void didHideAd();
}
