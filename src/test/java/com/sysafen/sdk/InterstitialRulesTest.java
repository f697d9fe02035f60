/*
 * Drives the interstitial rules through the example game. Each test starts the game with altered
 * meta-data, sends commands with send, and then either counts callbacks with count or reads the
 * SDK's preferences file. The rules covered are the rating prompt that takes the place of an ad,
 * suspending ads for a number of hours, the premium and legacy profiles, and the preroll. Static
 * fields on FGLReceiver and CommandShowAdHandler outlive a single test, so newProcess and some
 * tests reset them before startGame.
 */
package com.sysafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sysafen.GameTest;
import com.sysafen.example.ExampleGame;
import com.sysafen.sdk.showAd.CommandShowAdHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class InterstitialRulesTest extends GameTest
{
	static final String DISMISSED = "AdsorbManager.AdsorbOnInterstitialAdDismissedCallback()";
	static final String FAILED = "AdsorbManager.AdsorbOnInterstitialAdFailedCallback()";

	/**
	 * Static state outlives a single test; resetting it here makes each test start from the same
	 * state rather than from one an earlier test left behind.
	 */
	@Before
	public void newProcess()
	{
		FGLReceiver.mProfile = null;
		setStatic(CommandShowAdHandler.class, "networkListDownloaded", false);
	}

	SharedPreferences prefs()
	{
		return mGame.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	void showAds(int n)
	{
		for (int i = 0; i < n; i++)
			send("showAd", new Intent());
	}

	@Test
	public void afterNDismissedAdsShowAdAsksForARatingAndRateNowOpensTheStore()
	{
		Bundle metaData = ExampleGame.gameMetaData();
		metaData.putInt("fgl.rating_plea_frequency", 2);
		startGame(metaData);
		// With a frequency of 2, the first two shows are ordinary ads and both end dismissed.
		showAds(2);
		assertEquals(2, count(DISMISSED));

		// The third show brings up the rating dialog instead of the ad, so the dismissed count
		// stays at 2 until the dialog is answered.
		showAds(1);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate this game", Shadows.shadowOf(prompt).getTitle().toString());
		assertEquals(2, count(DISMISSED));
		// The neutral button starts the store page for this package, and then the held ad runs,
		// taking the count to 3.
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ExampleGame.settle();
		Intent store = Shadows.shadowOf(mGame).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=" + mGame.getPackageName(), store.getDataString());
		assertEquals(3, count(DISMISSED));

		// Once rated, no new prompt appears: the latest dialog is still the first one, and three
		// more shows bring the count to 6.
		showAds(3);
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(6, count(DISMISSED));
	}

	@Test
	public void laterOrBackResetsTheCountAndShowsTheAd()
	{
		Bundle metaData = ExampleGame.gameMetaData();
		metaData.putInt("fgl.rating_plea_frequency", 1);
		startGame(metaData);
		// With a frequency of 1, the first show is an ad and the second brings the prompt. The
		// negative button lets the held ad run (count 2) and stores 1 in adsorb_rating_ads.
		showAds(2);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ExampleGame.settle();
		assertEquals(2, count(DISMISSED));
		assertEquals(1, prefs().getInt("adsorb_rating_ads", -1));

		// The next show prompts again with a new dialog. Cancelling it also runs the ad and leaves
		// adsorb_is_rated unset.
		showAds(1);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(prompt, again);
		again.cancel();
		ExampleGame.settle();
		assertEquals(3, count(DISMISSED));
		assertFalse(prefs().getBoolean("adsorb_is_rated", false));
	}

	@Test
	public void whileSuspendedShowAdFailsAtOnceUntilResumed()
	{
		startGame(ExampleGame.gameMetaData());
		// Two hours makes the next show fail at once, with no ad.
		send("suspendAdsForHours", new Intent().putExtra("hours", 2));
		showAds(1);
		assertEquals(1, count(FAILED));

		// Zero hours lifts the suspension, and the ad shows again.
		send("suspendAdsForHours", new Intent().putExtra("hours", 0));
		showAds(1);
		assertEquals(1, count(DISMISSED));

		// A negative value is stored as given (-1), and the show fails just as it does under a
		// positive suspension.
		send("suspendAdsForHours", new Intent().putExtra("hours", -1));
		showAds(1);
		assertEquals(2, count(FAILED));
		assertEquals(-1, prefs().getLong("adsorb_suspendads_until", 0));
	}

	@Test
	public void aSuspensionHoldsUntilItsTimeThenClearsItself()
	{
		startGame(ExampleGame.gameMetaData());
		// The stored value is in seconds, so the clock is divided by 1000; a time 60 seconds ahead
		// counts as suspended.
		long now = System.currentTimeMillis() / 1000;
		prefs().edit().putLong("adsorb_suspendads_until", now + 60).commit();
		assertTrue(FGLReceiver.areAdsSuspended(mGame));

		// A time one second in the past is not suspended, and areAdsSuspended writes 0 back, so
		// the default of -2 is not returned.
		prefs().edit().putLong("adsorb_suspendads_until", now - 1).commit();
		assertFalse(FGLReceiver.areAdsSuspended(mGame));
		assertEquals(0, prefs().getLong("adsorb_suspendads_until", -2));
	}

	@Test
	public void thePremiumProfileIsAlwaysSuspended()
	{
		Bundle metaData = ExampleGame.gameMetaData();
		// Even with the suspension set to zero hours, the premium profile fails the show and
		// dismisses no ad.
		metaData.putString("fgl.adsorb_profile", "premium");
		startGame(metaData);
		send("suspendAdsForHours", new Intent().putExtra("hours", 0));
		showAds(1);
		assertEquals(1, count(FAILED));
		assertEquals(0, count(DISMISSED));
	}

	@Test
	public void theLegacyProfilesObeyOnlyShowAdAndRefreshState()
	{
		// Each profile gets its own start, with mProfile cleared first. The dismissed count is
		// read before the commands because counts add up across iterations.
		for (String profile : new String[] { "legacy", "legacy_iap" })
		{
			FGLReceiver.mProfile = null;
			Bundle metaData = ExampleGame.gameMetaData();
			metaData.putString("fgl.adsorb_profile", profile);
			startGame(metaData);
			int dismissed = count(DISMISSED);
			// showMultiplayerWall must produce no multiplayer callback, while showAd still ends
			// dismissed.
			send("showMultiplayerWall", new Intent());
			showAds(1);
			assertEquals(profile, 0, count("AdsorbOnMultiplayerGameStartedCallback"));
			assertEquals(profile, dismissed + 1, count(DISMISSED));
		}
	}

	@Test
	public void thePrerollShowsOneAdOnceTheGameRunsAndAdsAreReady()
	{
		// These static preroll flags are cleared so that this start begins without preroll state
		// left by earlier tests.
		FGLReceiver.mPrerollCanShowAds = false;
		FGLReceiver.mPrerollAdsAvailable = false;
		FGLReceiver.mPrerollAdsReady = false;
		Bundle metaData = ExampleGame.gameMetaData();
		metaData.putString("fgl.supported_ad_networks", "admob");
		metaData.putString("fgl.admob.ad_unit_id", "example-admob-unit");
		metaData.putBoolean("fgl.show_preroll_interstitial", true);
		startGame(metaData);
		// Starting the game alone shows the preroll ad once; a pause and resume afterwards must
		// not show a second one.
		assertEquals(1, count(DISMISSED));

		mController.pause().resume();
		ExampleGame.settle();
		assertEquals(1, count(DISMISSED));
	}
}
