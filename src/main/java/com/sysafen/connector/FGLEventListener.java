/*
 * Callback contract that FGLConnector.dispatch invokes, with one method per recognised event type.
 * Interstitial, multiplayer-end and more-games events take no argument. The success, helper and
 * neutral rewarded families each report ready, unavailable, dismissed, failed and reward granted
 * for a filter.
 */
package com.sysafen.connector;

/**
 * The SDK's events, as FGLConnector hands them to the game. Rewarded-ad events carry the name of
 * the filter they concern.
 */
public interface FGLEventListener
{
	void onInterstitialAdsAvailable();
	void onInterstitialAdDismissed();
	void onInterstitialAdFailed();
	void onSuccessRewardedAdReady(String filterName);
	void onSuccessRewardedAdUnavailable(String filterName);
	void onSuccessRewardedAdDismissed(String filterName);
	void onSuccessRewardedAdFailed(String filterName);
	void onSuccessRewardGranted(String filterName);
	void onHelperRewardGranted(String filterName);
	void onHelperRewardedAdReady(String filterName);
	void onHelperRewardedAdUnavailable(String filterName);
	void onHelperRewardedAdDismissed(String filterName);
	void onHelperRewardedAdFailed(String filterName);
	void onNeutralRewardedAdReady(String filterName);
	void onNeutralRewardedAdUnavailable(String filterName);
	void onNeutralRewardedAdDismissed(String filterName);
	void onNeutralRewardedAdFailed(String filterName);
	void onNeutralRewardGranted(String filterName);
	/**
	 * amount and randomSeed are 0 when the broadcast carried no such extra.
	 */
	void onVirtualCurrencyGranted(int amount);
	void onMultiplayerGameStarted(int randomSeed);
	void onMultiplayerGameEnded();
	void onShowMoreGamesDismissed();
}
