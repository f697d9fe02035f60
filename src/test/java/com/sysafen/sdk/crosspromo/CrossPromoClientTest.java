/*
 * Checks the cross-promotion feed in the example game: the more-games wall built from the feed,
 * the feed's interstitial and overlay, the web page used when there is no feed, and coins granted
 * once a tracked app is installed. CrossPromoClient is held in a static instance, so newClient
 * clears it before each test. install adds packages to the shadow package manager so the client
 * sees them as installed.
 */
package com.sysafen.sdk.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sysafen.GameTest;
import com.sysafen.example.ExampleGame;
import com.sysafen.sdk.R;
import com.sysafen.sdk.showAd.AdManagementDatabaseHelper;
import com.sysafen.sdk.showAd.AdShowBase;
import com.sysafen.sdk.showAd.CommandShowAdHandler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class CrossPromoClientTest extends GameTest
{
	@Before
	public void newClient()
	{
		CrossPromoClient.mInstance = null;
	}

	/**
	 * Meta-data that lists only the cross-promotion network; the example meta-data carries the
	 * feed key, which two tests remove.
	 */
	static Bundle feedMetaData()
	{
		Bundle metaData = ExampleGame.gameMetaData();
		metaData.putString("fgl.supported_ad_networks", "fgl_crosspromo");
		return metaData;
	}

	/**
	 * Registers a minimal PackageInfo, with the name set on both the package and its
	 * ApplicationInfo, with the shadow package manager.
	 */
	static void install(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	CrossPromoWallActivity openWall()
	{
		send("moreGames", new Intent());
		return ExampleGame.startedActivity(mGame, CrossPromoWallActivity.class);
	}

	/**
	 * Renders every adapter row without a recycled view and joins them as "name:button " pairs, so
	 * a whole wall compares as one string.
	 */
	String wallRows()
	{
		CrossPromoWallList list = (CrossPromoWallList) openWall().findViewById(R.id.fgl_moreGamesWallList);
		ListAdapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, list);
			rows.append(((TextView) row.findViewById(R.id.fgl_moreGamesWallAppName)).getText()).append(':');
			rows.append(((TextView) row.findViewById(R.id.fgl_moreGamesWallAppButton)).getText()).append(' ');
		}
		return rows.toString();
	}

	@Test
	public void theWallListsTheFeedsAppsInstalledOnesLast()
	{
		install("com.sysafen.games.dragonrun");
		startGame(feedMetaData());
		// Apps that are not installed offer Install and come first; the installed one offers Open
		// and comes last.
		assertEquals("Puzzle Garden:Install Star Hopper:Install Dragon Run:Open ", wallRows());
	}

	@Test
	public void theWallOpensWhenEveryAppOfTheFeedIsInstalled()
	{
		for (String game : new String[] { "dragonrun", "puzzlegarden", "starhopper" })
			install("com.sysafen.games." + game);
		startGame(feedMetaData());
		// With every app installed the wall still opens, and each row offers Open.
		assertEquals("Puzzle Garden:Open Dragon Run:Open Star Hopper:Open ", wallRows());
	}

	@Test
	public void theInterstitialShowsTheFeedAppAndIsReportedDismissed()
	{
		startGame(feedMetaData());
		send("showAd", new Intent());
		CrossPromoActivity ad = ExampleGame.startedActivity(mGame, CrossPromoActivity.class);
		// The activity shows the feed's app, and the dismissed callback appears only after its
		// view is dismissed.
		assertEquals("Dragon Run", ad.m_view.m_appTitleText);
		assertFalse(unity().contains("AdsorbOnInterstitialAdDismissedCallback"));

		ad.m_view.dismiss();
		ExampleGame.settle();
		assertTrue(unity(), unity().contains("AdsorbManager.AdsorbOnInterstitialAdDismissedCallback()"));
	}

	@Test
	public void withoutAFeedMoreGamesOpensTheWebPage()
	{
		Bundle metaData = feedMetaData();
		metaData.remove("fgl.adsorb.crosspromo_feed");
		startGame(metaData);
		// Without the feed, showMoreGames returns false and moreGames opens no wall. Instead a
		// dialog opens whose WebView loads the portal page for this package.
		assertFalse(CrossPromoClient.getInstance().showMoreGames());

		send("moreGames", new Intent());
		assertNull(ExampleGame.startedActivity(mGame, CrossPromoWallActivity.class));
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView page = findWebView(dialog.getWindow().getDecorView());
		assertEquals("https://portal.example/v/2/googleplay/" + mGame.getPackageName(), Shadows.shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void withoutAnAdTheCrossPromoInterstitialPassesOnToTheNextNetwork()
	{
		// The ad activity and the downloaded flag are cleared, and the stored list gives the
		// cross-promotion network a weight of 1000 against 1.
		setStatic(AdShowBase.class, "adActivity", null);
		setStatic(CommandShowAdHandler.class, "networkListDownloaded", false);
		AdManagementDatabaseHelper db = new AdManagementDatabaseHelper(RuntimeEnvironment.getApplication());
		db.insertAdNetwork(network("vungle", 1));
		db.insertAdNetwork(network("fgl_crosspromo", 1000));
		Bundle metaData = feedMetaData();
		metaData.remove("fgl.adsorb.crosspromo_feed");
		// With the feed and applovin.sdk.key removed, the show ends failed.
		metaData.remove("applovin.sdk.key");
		metaData.putString("fgl.supported_ad_networks", "fgl_crosspromo,vungle");
		startGame(metaData);
		send("showAd", new Intent());
		assertTrue(unity(), unity().contains("AdsorbManager.AdsorbOnInterstitialAdFailedCallback()"));
	}

	/**
	 * Depth-first search that returns the first WebView found, or null. For a view that is not a
	 * ViewGroup, the loop condition is false at once.
	 */
	static WebView findWebView(View view)
	{
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void theOverlayIsReadyThenShownAndHidden()
	{
		startGame(feedMetaData());
		send("refreshState", new Intent());
		assertTrue(mEvents.toString(), mEvents.contains("onAdOverlayReady"));

		ViewGroup content = (ViewGroup) mGame.findViewById(android.R.id.content);
		int views = content.getChildCount();
		// The corners are fractions of the content view: x1 0.5 and y1 0.25 give margins of
		// width/2 and height/4, and x2 - x1 = 0.5 gives a width of width/2.
		send("showAdOverlay", new Intent().putExtra("x1", 0.5f).putExtra("y1", 0.25f).putExtra("x2", 1.0f).putExtra("y2", 0.75f).putExtra("duration", 200));
		assertEquals(views + 1, content.getChildCount());
		View overlay = content.getChildAt(views);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
		assertEquals(content.getWidth() / 2, params.leftMargin);
		assertEquals(content.getHeight() / 4, params.topMargin);
		assertEquals(content.getWidth() / 2, params.width);

		// Hiding removes the overlay from the content view again.
		send("hideAdOverlay", new Intent().putExtra("duration", 200));
		assertEquals(views, content.getChildCount());
	}

	@Test
	public void anAppTrackedThenInstalledGrantsItsCoinsOnce()
	{
		startGame(feedMetaData());
		CrossPromoWallList list = (CrossPromoWallList) openWall().findViewById(R.id.fgl_moreGamesWallList);
		// Clicking the row at position 1 tracks its app; a resume before that app is installed
		// grants nothing.
		list.performItemClick(null, 1, 1);
		mController.pause().resume();
		ExampleGame.settle();
		assertEquals(0, count("AdsorbOnVirtualCurrencyGrantedCallback"));

		// After the install, a resume grants 50 coins; the second pause and resume shows that the
		// grant is not repeated.
		install("com.sysafen.games.puzzlegarden");
		mController.pause().resume();
		mController.pause().resume();
		ExampleGame.settle();
		assertEquals(1, count("AdsorbManager.AdsorbOnVirtualCurrencyGrantedCallback(50)"));
		assertEquals(1, count("AdsorbOnVirtualCurrencyGrantedCallback"));
	}
}
