/*
 * Checks two things about rewarded ads: auto mode loading each channel and loading it again after
 * a dismissal, and the legacy profile's dialog, where a granted reward leads to a day-long ad
 * suspension. newProcess clears the RewardNetworkManager singleton and the static auto-mode flags,
 * which would otherwise carry over between tests.
 */
package com.sysafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.sysafen.GameTest;
import com.sysafen.example.ExampleGame;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class RewardedModesTest extends GameTest
{
	@Before
	public void newProcess()
	{
		setStatic(RewardNetworkManager.class, "m_instance", null);
		FGLReceiver.mProfile = null;
		FGLReceiver.mAutoLoadSuccessAds = false;
		FGLReceiver.mAutoLoadHelperAds = false;
		FGLReceiver.mAutoLoadNeutralAds = false;
		FGLReceiver.mAutoSuccessAdReady = false;
		FGLReceiver.mAutoHelperAdReady = false;
		FGLReceiver.mAutoNeutralAdReady = false;
	}

	@Test
	public void inAutoModeEveryChannelLoadsAndLoadsAgainAfterADismissal()
	{
		startGame(ExampleGame.gameMetaData());
		send("setSuccessAdsAutoMode", new Intent().putExtra("use_game_gui", true));
		send("setHelperAdsAutoMode", new Intent().putExtra("use_game_gui", true));
		send("setNeutralAdsAutoMode", new Intent());
		// After rewardedAdSetupComplete, each of the three channels reports ready exactly once.
		send("rewardedAdSetupComplete", new Intent());
		for (String channel : new String[] { "Success", "Helper", "Neutral" })
			assertEquals(channel, 1, count("AdsorbManager.AdsorbOn" + channel + "RewardedAdReadyCallback(default)"));

		// Showing the success ad ends dismissed, and the channel loads again, taking its ready
		// count to 2.
		send("showRewardedSuccessAd", new Intent());
		assertEquals(1, count("AdsorbManager.AdsorbOnSuccessRewardedAdDismissedCallback(default)"));
		assertEquals(2, count("AdsorbManager.AdsorbOnSuccessRewardedAdReadyCallback(default)"));
	}

	@Test
	public void inTheLegacyProfileAGrantedSuccessRewardSuspendsAdsForADay()
	{
		Context app = RuntimeEnvironment.getApplication();
		// The test starts with adsorb_legacy_ads_remaining at 1. showAd then brings up a dialog,
		// and its neutral button grants the success reward.
		app.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE).edit().putInt("adsorb_legacy_ads_remaining", 1).commit();
		Bundle metaData = ExampleGame.gameMetaData();
		metaData.putString("fgl.adsorb_profile", "legacy");
		startGame(metaData);
		send("showAd", new Intent());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ExampleGame.settle();
		assertEquals(1, count("AdsorbManager.AdsorbOnSuccessRewardGrantedCallback(default)"));

		long until = app.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE).getLong("adsorb_suspendads_until", 0);
		// The suspension is stored in seconds: now + 24 * 3600 = now + 86,400, checked within a 60
		// second margin. The next showAd then fails.
		long day = System.currentTimeMillis() / 1000 + 24 * 3600;
		assertTrue(until + " for " + day, Math.abs(until - day) < 60);
		send("showAd", new Intent());
		assertEquals(1, count("AdsorbManager.AdsorbOnInterstitialAdFailedCallback()"));
	}
}
