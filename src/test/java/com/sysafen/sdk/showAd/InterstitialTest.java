/*
 * Checks the interstitial waterfall: which networks show an ad, how a failed network hands over to
 * the next, what the game is told when none can show, and the weighted draw and stored list that
 * order the networks. Tests either start the game with networks(...) and count callbacks, or call
 * CommandShowAdHandler's static methods directly with a prepared list. Because
 * networkListDownloaded is static, it is reset before each test and before each start inside the
 * loops.
 */
package com.sysafen.sdk.showAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.sysafen.GameTest;
import com.sysafen.example.ExampleGame;
import com.sysafen.sdk.FGLReceiver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InterstitialTest extends GameTest
{
	static final String AVAILABLE = "AdsorbManager.AdsorbOnInterstitialAdsAvailableCallback()";
	static final String DISMISSED = "AdsorbManager.AdsorbOnInterstitialAdDismissedCallback()";
	static final String FAILED = "AdsorbManager.AdsorbOnInterstitialAdFailedCallback()";

	/**
	 * The game's meta-data with every in-tree network's keys, supporting the given networks.
	 */
	static Bundle networks(String supported)
	{
		Bundle metaData = ExampleGame.gameMetaData();
		metaData.putString("fgl.supported_ad_networks", supported);
		metaData.putString("fgl.admob.ad_unit_id", "example-admob-unit");
		metaData.putString("fgl.wildtangent.ad_unit_id", "example-dfp-unit");
		metaData.putString("fgl.adbuddiz.publisher_key", "example-adbuddiz-key");
		metaData.putString("fgl.heyzap.publisher_key", "example-heyzap-key");
		return metaData;
	}

	@Before
	public void newWaterfall()
	{
		CommandShowAdHandler.networkListDownloaded = false;
	}

	@Test
	public void availabilityIsReportedOnStartAndAgainOnRefresh()
	{
		// Both statics are cleared so that the start reports availability; refreshState then
		// reports it a second time.
		setStatic(FGLReceiver.class, "mInterstitialAdsAvailable", false);
		setStatic(FGLReceiver.class, "mInterstitialAdsStatusKnown", false);
		startGame(networks("applovin"));
		assertEquals(1, count(AVAILABLE));

		send("refreshState", new Intent());
		assertEquals(2, count(AVAILABLE));
	}

	@Test
	public void showAdThroughEachNetworkEndsDismissed()
	{
		// One start per network; the dismissed count is read before each show because counts add
		// up across iterations.
		for (String network : new String[] { "applovin", "admob", "wildtangent", "adbuddiz", "heyzap" })
		{
			CommandShowAdHandler.networkListDownloaded = false;
			startGame(networks(network));
			int dismissed = count(DISMISSED);
			send("showAd", new Intent());
			assertEquals(network, dismissed + 1, count(DISMISSED));
		}
		assertEquals(0, count(FAILED));
	}

	@Test
	public void aFailingNetworkPassesOnToTheNext()
	{
		// The first listed network cannot show, yet all eight shows end dismissed and none fails.
		startGame(networks("vungle,applovin"));
		for (int i = 0; i < 8; i++)
			send("showAd", new Intent());
		assertEquals(8, count(DISMISSED));
		assertEquals(0, count(FAILED));
	}

	@Test
	public void whenEveryNetworkFailsTheGameIsTold()
	{
		startGame(networks("vungle,chartboost"));
		send("showAd", new Intent());
		assertEquals(1, count(FAILED));
		assertEquals(0, count(DISMISSED));
	}

	@Test
	public void withoutANetworkListInTheMetaDataShowAdFails()
	{
		// Without the network list, the start still reports availability once, but showAd fails.
		Bundle metaData = ExampleGame.gameMetaData();
		metaData.remove("fgl.supported_ad_networks");
		setStatic(FGLReceiver.class, "mInterstitialAdsAvailable", false);
		setStatic(FGLReceiver.class, "mInterstitialAdsStatusKnown", false);
		startGame(metaData);
		assertEquals(1, count(AVAILABLE));
		send("showAd", new Intent());
		assertEquals(1, count(FAILED));
	}

	@Test
	public void aNetworkWhoseLoadFailedLoadsAgainForTheNextShow() throws Exception
	{
		for (String network : new String[] { "admob", "wildtangent" })
		{
			CommandShowAdHandler.networkListDownloaded = false;
			AdAdMob.isInitialized = false;
			setStatic(AdWildTangent.class, "m_initialized", false);
			Bundle metaData = networks(network);
			// Empty unit ids make the first load fail. The id is then set on the network's
			// interstitial, read by reflection where the field is private, so a later load can
			// succeed.
			metaData.putString("fgl.admob.ad_unit_id", "");
			metaData.putString("fgl.wildtangent.ad_unit_id", "");
			startGame(metaData);
			// The network is back: the next load succeeds.
			if (network.equals("admob"))
				AdAdMob.mInterstitial.setAdUnitId("example-admob-unit");
			else
			{
				Field interstitial = AdWildTangent.class.getDeclaredField("m_interstitial");
				interstitial.setAccessible(true);
				((PublisherInterstitialAd) interstitial.get(null)).setAdUnitId("example-dfp-unit");
			}
			int dismissed = count(DISMISSED);
			send("showAd", new Intent());
			// Two shows give exactly one dismissal, so the network loaded again after its failed
			// load.
			send("showAd", new Intent());
			assertEquals(network, dismissed + 1, count(DISMISSED));
		}
	}

	@Test
	public void theWeightedDrawTakesAtMostThreeNetworksEachOnceByWeight()
	{
		// Weights 1, 1, 1 and 97 sum to 100, so the weight-97 network should come first about 970
		// times in 1000; the bound of 900 leaves room for chance.
		CommandShowAdHandler.masterAdNetworkArray = new ArrayList<AdManagementObject>();
		CommandShowAdHandler.masterAdNetworkArray.add(network("admob", 1));
		CommandShowAdHandler.masterAdNetworkArray.add(network("heyzap", 1));
		CommandShowAdHandler.masterAdNetworkArray.add(network("adbuddiz", 1));
		CommandShowAdHandler.masterAdNetworkArray.add(network("applovin", 97));
		int applovinFirst = 0;
		for (int i = 0; i < 1000; i++)
		{
			ArrayList<String> waterfall = CommandShowAdHandler.createWeightedAdArray();
			// Four candidates give exactly three entries, all different.
			assertEquals(3, waterfall.size());
			assertEquals(3, new HashSet<String>(waterfall).size());
			if (waterfall.get(0).equals("applovin"))
				applovinFirst++;
		}
		assertTrue("applovin first " + applovinFirst + " times in 1000", applovinFirst > 900);

		// Removing the last two leaves two networks, and the draw returns both.
		CommandShowAdHandler.masterAdNetworkArray.subList(2, 4).clear();
		assertEquals(2, CommandShowAdHandler.createWeightedAdArray().size());
	}

	@Test
	public void theStoredListKeepsOnlyTheManifestsNetworks()
	{
		Context context = RuntimeEnvironment.getApplication();
		AdManagementDatabaseHelper db = new AdManagementDatabaseHelper(context);
		db.insertAdNetwork(network("applovin", 5));
		db.insertAdNetwork(network("heyzap", 3));
		db.insertAdNetwork(network("chartboost", 2));
		CommandShowAdHandler.adDisplayContext = context;

		// Of the three stored networks, only the two named in the string are kept, each with its
		// stored weight, and the weight-2 one comes first.
		CommandShowAdHandler.initMasterListFromDB("applovin,chartboost");
		assertEquals(2, CommandShowAdHandler.masterAdNetworkArray.size());
		assertEquals("chartboost", CommandShowAdHandler.masterAdNetworkArray.get(0).getAdNetwork());
		assertEquals(2, CommandShowAdHandler.masterAdNetworkArray.get(0).getWeight());
		assertEquals("applovin", CommandShowAdHandler.masterAdNetworkArray.get(1).getAdNetwork());
		assertEquals(5, CommandShowAdHandler.masterAdNetworkArray.get(1).getWeight());
	}
}
