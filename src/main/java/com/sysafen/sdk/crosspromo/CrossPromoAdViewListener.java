/*
 * Callbacks through which a cross-promo ad view reports that it closed, that an ad opened or was
 * clicked, or that it failed.
 */
package com.sysafen.sdk.crosspromo;

import org.json.JSONObject;

public interface CrossPromoAdViewListener
{
	void onViewClosed(CrossPromoAdView adView);

	void onAdOpened(CrossPromoAdView adView, JSONObject ad);
	
	void onAdClicked(CrossPromoAdView adView, JSONObject ad);

	void onAdFailed(CrossPromoAdView adView);
}
