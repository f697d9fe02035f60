/*
 * Drives the rewarded-ad flow by starting the example game with chosen meta-data and sending named
 * commands, each carried by an Intent with its options as extras. Results are checked by counting
 * callback messages built by message, one per channel, event and filter name. Several tests walk
 * the three channels in one fixed order. Others reach into RewardNetworkManager's fields to swap
 * an interstitial, append a network or read the network lists directly.
 */
package com.sysafen.sdk.showRewarded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.sysafen.GameTest;
import com.sysafen.example.ExampleGame;
import com.sysafen.sdk.FGLReceiver;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class RewardedAdTest extends GameTest
{
	/**
	 * Channel names, spliced into command names such as loadRewardedNeutralAd and into the
	 * expected callback messages.
	 */
	static final String[] CHANNELS = { "Success", "Helper", "Neutral" };

	@Before
	public void newManager()
	{
		RewardNetworkManager.m_instance = null;
	}

	/**
	 * For example, channel Helper, event RewardGranted and filter default give
	 * AdsorbManager.AdsorbOnHelperRewardGrantedCallback(default).
	 */
	static String message(String channel, String event, String filter)
	{
		return "AdsorbManager.AdsorbOn" + channel + event + "Callback(" + filter + ")";
	}

	/**
	 * Clicks a DialogInterface button such as BUTTON_NEUTRAL on the latest AlertDialog Robolectric
	 * recorded, then settles; a dialog must already have been shown.
	 */
	void acceptDialog(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		ExampleGame.settle();
	}

	@Test
	public void eachChannelLoadsThenShowsGrantsAndDismisses()
	{
		startGame(ExampleGame.gameMetaData());
		for (String channel : CHANNELS)
			send("loadRewarded" + channel + "Ad", new Intent().putExtra("use_game_gui", !channel.equals("Success")));
		for (String channel : CHANNELS)
			assertEquals(channel, 1, count(message(channel, "RewardedAdReady", "default")));

		send("showRewardedSuccessAd", new Intent());
		// No grant is expected yet: the Success show waits on a dialog, and only the neutral click
		// below is expected to grant it.
		assertEquals(0, count(message("Success", "RewardGranted", "default")));
		acceptDialog(DialogInterface.BUTTON_NEUTRAL);
		send("showRewardedHelperAd", new Intent());
		send("showRewardedNeutralAd", new Intent());
		// Exactly one of each per channel, so a duplicate callback fails as surely as a missing
		// one.
		for (String channel : CHANNELS)
		{
			assertEquals(channel, 1, count(message(channel, "RewardGranted", "default")));
			assertEquals(channel, 1, count(message(channel, "RewardedAdDismissed", "default")));
		}
	}

	@Test
	public void aRewardVerifiedAfterPlaybackEndsIsStillGranted()
	{
		startGame(ExampleGame.gameMetaData());
		send("loadRewardedHelperAd", new Intent().putExtra("use_game_gui", true));
		AppLovinRewardNetwork network = (AppLovinRewardNetwork) RewardNetworkManager.getInstance(mGame).m_networkMap.get("applovin");
		// The replacement is always ready and plays synchronously inside show, reporting playback
		// ended before the reward is verified, the reverse of the begin, verify, end order
		// AppLovinIncentivizedInterstitial.show posts.
		network.m_interstitial = new AppLovinIncentivizedInterstitial()
		{
			@Override
			public boolean isAdReadyToDisplay()
			{
				return true;
			}

			@Override
			public void show(Activity activity, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener playbackListener)
			{
				AppLovinAd ad = new AppLovinAd() {};
				playbackListener.videoPlaybackBegan(ad);
				playbackListener.videoPlaybackEnded(ad, 100.0, true);
				rewardListener.userRewardVerified(ad, new HashMap<String, String>());
			}
		};
		send("showRewardedHelperAd", new Intent());
		assertEquals(1, count(message("Helper", "RewardedAdDismissed", "default")));
		assertEquals(1, count(message("Helper", "RewardGranted", "default")));
	}

	@Test
	public void aNextNetworkThatNeverAnswersTimesOut()
	{
		Bundle metaData = ExampleGame.gameMetaData();
		metaData.putString("fgl.adsorb.success_networks", "vungle");
		startGame(metaData);
		// Appended after vungle from the meta-data, this network overrides loadSuccessAd to do
		// nothing, so it never answers a load.
		RewardNetworkManager.getInstance(mGame).m_successNetworks.add(new AbsentRewardNetwork()
		{
			@Override
			public String name()
			{
				return "silent";
			}

			@Override
			public void loadSuccessAd(Activity activity, String strAchievement, String strReward, boolean useGameGUI)
			{
			}
		});
		send("loadRewardedSuccessAd", new Intent());
		// Settles up to 40 times, stopping once an unavailable callback is counted; the bound
		// keeps a timeout that never fires from hanging the test.
		for (int i = 0; i < 40 && count(message("Success", "RewardedAdUnavailable", "default")) == 0; i++)
			ExampleGame.settle();
		assertEquals(1, count(message("Success", "RewardedAdUnavailable", "default")));
	}

	@Test
	public void withoutAnAdEveryChannelIsUnavailable()
	{
		Bundle metaData = ExampleGame.gameMetaData();
		// Without the applovin SDK key, every channel is expected to report unavailable exactly
		// once.
		metaData.remove("applovin.sdk.key");
		startGame(metaData);
		for (String channel : CHANNELS)
			send("loadRewarded" + channel + "Ad", new Intent());
		for (String channel : CHANNELS)
			assertEquals(channel, 1, count(message(channel, "RewardedAdUnavailable", "default")));
	}

	@Test
	public void maybeLaterFailsTheAdWhenOptOutIsAllowed()
	{
		Bundle metaData = ExampleGame.gameMetaData();
		// With opt-out allowed, the negative button should fail the ad instead of granting it,
		// unlike the neutral button in the first test.
		metaData.putBoolean("fgl.adsorb.allow_optout", true);
		startGame(metaData);
		send("loadRewardedSuccessAd", new Intent());
		send("showRewardedSuccessAd", new Intent());
		acceptDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, count(message("Success", "RewardedAdFailed", "default")));
		assertEquals(0, count(message("Success", "RewardGranted", "default")));
	}

	@Test
	public void aFilterNamesTheAdsItSelects()
	{
		startGame(ExampleGame.gameMetaData());
		// Each filter pairs a name with a type; the load below is expected to report ready under
		// videos but not surveys.
		send("filterSuccessAdByType", new Intent().putExtra("name", "videos").putExtra("type", "video"));
		send("filterSuccessAdByType", new Intent().putExtra("name", "surveys").putExtra("type", "survey"));
		send("loadRewardedSuccessAd", new Intent().putExtra("use_game_gui", true));
		assertEquals(1, count(message("Success", "RewardedAdReady", "videos")));
		assertEquals(0, count(message("Success", "RewardedAdReady", "surveys")));
		send("showRewardedSuccessAd", new Intent().putExtra("filter", "videos"));
		assertEquals(1, count(message("Success", "RewardGranted", "videos")));

		// Sending the same names again without a type makes the next load report ready under
		// default instead.
		send("filterSuccessAdByType", new Intent().putExtra("name", "videos"));
		send("filterSuccessAdByType", new Intent().putExtra("name", "surveys"));
		send("loadRewardedSuccessAd", new Intent().putExtra("use_game_gui", true));
		assertEquals(1, count(message("Success", "RewardedAdReady", "default")));
	}

	@Test
	public void varsAreStoredForTheirNetwork() throws Exception
	{
		startGame(ExampleGame.gameMetaData());
		// The vars extra is a JSON object string; its zone key is read back below.
		send("setRewardedHelperAdVars", new Intent().putExtra("network", "applovin").putExtra("vars", "{\"zone\":\"helper-zone\"}"));
		assertEquals("helper-zone", FGLReceiver.getHelperNetworkVars("applovin").getString("zone"));
	}

	@Test
	public void whileSuspendedLoadsAreUnavailableAndShowsFail()
	{
		startGame(ExampleGame.gameMetaData());
		for (String channel : CHANNELS)
			send("loadRewarded" + channel + "Ad", new Intent());
		// Loads before the suspension add no unavailable callback, so the single one counted per
		// channel comes from the suspended load.
		send("suspendAdsForHours", new Intent().putExtra("hours", 2));
		for (String channel : CHANNELS)
		{
			send("loadRewarded" + channel + "Ad", new Intent());
			send("showRewarded" + channel + "Ad", new Intent());
			assertEquals(channel, 1, count(message(channel, "RewardedAdUnavailable", "default")));
			assertEquals(channel, 1, count(message(channel, "RewardedAdFailed", "default")));
		}
	}

	static ArrayList<String> names(ArrayList<RewardNetwork> networks)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (RewardNetwork network : networks)
			names.add(network.name());
		return names;
	}

	@Test
	public void theNetworkListsComeFromPreferencesThenMetaDataThenTheDefault()
	{
		// commit writes synchronously, so the helper list is stored before the game starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, 0).edit().putString("adsorb_rewardednetworks_helperlist", "applovin,pollfish").commit();
		Bundle metaData = ExampleGame.gameMetaData();
		metaData.putString("fgl.adsorb.success_networks", "vungle,applovin");
		metaData.putString("fgl.adsorb.helper_networks", "vungle");
		startGame(metaData);
		RewardNetworkManager manager = RewardNetworkManager.getInstance(mGame);
		// Success has no preference entry and takes its meta-data list; helper's preference list
		// wins over its meta-data vungle; neutral gets the eight-network default.
		assertEquals("[vungle, applovin]", names(manager.m_successNetworks).toString());
		assertEquals("[applovin, pollfish]", names(manager.m_helperNetworks).toString());
		assertEquals("[woobi, pollfish, sway, hyprmx, inmobi, supersonic, vungle, applovin]", names(manager.m_neutralNetworks).toString());
	}

	@Test
	public void filtersMatchTypeNameAndExclusion()
	{
		startGame(ExampleGame.gameMetaData());
		RewardNetworkManager manager = RewardNetworkManager.getInstance(mGame);
		ArrayList<RewardNetwork> networks = new ArrayList<RewardNetwork>(manager.m_networkMap.values());
		networks.retainAll(java.util.Arrays.asList(manager.m_networkMap.get("vungle"), manager.m_networkMap.get("applovin")));
		HashMap<String, String> filters = new HashMap<String, String>();
		// Words name a type or a network, and a leading ! excludes matches: video !vungle keeps
		// applovin, vungle keeps vungle, null keeps both.
		filters.put("videos", "video !vungle");
		filters.put("named", "vungle");
		filters.put("none", "!video");
		filters.put("all", null);
		HashMap<String, ArrayList<RewardNetwork>> filtered = manager.filterNetworks(networks, RewardNetwork.ChannelType.Success, filters);
		assertEquals("[applovin]", names(filtered.get("videos")).toString());
		assertEquals("[vungle]", names(filtered.get("named")).toString());
		// Empty because both vungle and applovin count as video networks here.
		assertTrue(filtered.get("none").isEmpty());
		assertEquals(2, filtered.get("all").size());
	}
}
