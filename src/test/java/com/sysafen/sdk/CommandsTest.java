/*
 * Robolectric tests that mostly drive the example game through its commands. They check the
 * results in started intents, attached views, dialogs, log lines and the callback text the game
 * writes. Each test begins with reset process-wide state. Most tests remove the cross-promotion
 * feed so that no feed read starts.
 */
package com.sysafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sysafen.DataExtension;
import com.sysafen.GameTest;
import com.sysafen.data.Fudi;
import com.sysafen.example.ExampleGame;
import com.sysafen.sdk.crosspromo.CrossPromoClient;
import com.sysafen.sdk.purchase.PurchaseManager;
import com.sysafen.unityconnector.FGLUnityConnector;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CommandsTest extends GameTest
{
	/**
	 * The line the game writes when the more-games page is dismissed. count() looks for it in the
	 * captured output.
	 */
	static final String MORE_GAMES_DISMISSED = "AdsorbManager.AdsorbOnShowMoreGamesDismissedCallback()";

	@Before
	public void newProcess()
	{
		// Both fields are static and would otherwise carry over between tests. Clearing them makes
		// each test start as a new process would.
		setStatic(CrossPromoClient.class, "mInstance", null);
		FGLReceiver.mProfile = null;
	}

	static Bundle withoutFeed()
	{
		Bundle metaData = ExampleGame.gameMetaData();
		// Without this key, CrossPromoClient.onCreate only logs that no feed is configured.
		metaData.remove("fgl.adsorb.crosspromo_feed");
		return metaData;
	}

	Intent nextStarted()
	{
		return Shadows.shadowOf(mGame).getNextStartedActivity();
	}

	static void tap(View view, float x, float y)
	{
		long time = SystemClock.uptimeMillis();
		// A down and an up event 50 ms apart at the same point, dispatched straight to the view,
		// make a click.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		ExampleGame.settle();
	}

	ViewGroup content()
	{
		return (ViewGroup) mGame.findViewById(android.R.id.content);
	}

	View lastContentView()
	{
		return content().getChildAt(content().getChildCount() - 1);
	}

	@Test
	public void aBroadcastWithoutAnActionGoesOnToTheHost()
	{
		startGame(ExampleGame.gameMetaData());
		Intent intent = new Intent().setPackage(mGame.getPackageName());
		mGame.sendBroadcast(intent);
		mGame.sendBroadcast(intent, null);
		ExampleGame.settle();
		// Both overloads of sendBroadcast must pass an intent without an action on to the host, so
		// two such intents are recorded.
		assertEquals(2, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(sent -> sent.getAction() == null).count());
	}

	@Test
	public void anAppWithoutItsNativeLibraryStillStarts()
	{
		new AdsorbApp().onCreate();
		// Creating the application without its native library logs the failure instead of
		// throwing.
		assertTrue(logged("exception loading NDK library"));
	}

	@Test
	public void theMoreGamesPageReportsItsDismissal()
	{
		startGame(withoutFeed());
		send("moreGames", new Intent());
		// Cancelling the dialog, without tapping inside it, is enough to send the dismissed
		// callback, and it is sent only once.
		ShadowDialog.getLatestDialog().cancel();
		ExampleGame.settle();
		assertEquals(1, count(MORE_GAMES_DISMISSED));
	}

	@Test
	public void withoutConnectivityMoreGamesSaysSoAndOkDismisses()
	{
		startGame(withoutFeed());
		// Every network is marked disconnected, so moreGames shows the no-connection alert instead
		// of the page.
		for (NetworkInfo network : ((ConnectivityManager) mGame.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			Shadows.shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		send("moreGames", new Intent());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Internet connection", Shadows.shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ExampleGame.settle();
		assertEquals(1, count(MORE_GAMES_DISMISSED));
	}

	@Test
	public void onTheWildTangentMarketTheFullScreenViewClosesOrOpensTheStore()
	{
		Bundle metaData = withoutFeed();
		metaData.putString("fgl.market", "wildtangent");
		metaData.putString("fgl.wildtangent.store_url", "https://store.wildtangent.example/games");
		startGame(metaData);
		int views = content().getChildCount();
		for (String command : new String[] { "moreGames", "newsletter", "actuallyFree" })
		{
			send(command, new Intent());
			View view = lastContentView();
			assertTrue(command, view instanceof FGLImageView);
			// A tap at half the width and a quarter of the height removes the full-screen view and
			// opens the store URL from the meta-data.
			tap(view, view.getWidth() / 2, view.getHeight() / 4);
			assertEquals(command, views, content().getChildCount());
			assertEquals(command, "https://store.wildtangent.example/games", nextStarted().getDataString());
		}

		send("moreGames", new Intent());
		View view = lastContentView();
		// Taps the centre of the rectangle x 164–429, y 956–995 of a 640×1136 layout, scaled to
		// the view. On a 640×1136 view, integer division gives (296, 975). That spot closes the
		// view without starting anything.
		tap(view, view.getWidth() * (164 + 429) / 2 / 640, view.getHeight() * (956 + 995) / 2 / 1136);
		assertEquals(views, content().getChildCount());
		assertNull(nextStarted());
	}

	@Test
	public void newsletterWritesToTheNewsletterAddress()
	{
		Bundle metaData = withoutFeed();
		metaData.putString("fgl.newsletter_email", "news@game.example");
		startGame(metaData);
		send("newsletter", new Intent());
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:news@game.example", mail.getDataString());
		assertEquals("Newsletter Sign Up", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("first to learn about our new games"));

		startGame(withoutFeed());
		send("newsletter", new Intent());
		// Without fgl.newsletter_email, the mail goes to a built-in address.
		assertEquals("mailto:newsletter@mailing.example", nextStarted().getDataString());
	}

	@Test
	public void actuallyFreeOpensTheCatalogPage()
	{
		startGame(withoutFeed());
		send("actuallyFree", new Intent());
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The game's package name is sent as the campaign parameter.
		assertEquals("http://www.catalog.example/?utm_source=game&utm_medium=menuButton&utm_campaign=" + mGame.getPackageName(), page.getDataString());
	}

	@Test
	public void inTheLegacyProfileTheFirstDismissedAdShowsTheActuallyFreeViewUntilItsTimer()
	{
		// The flag is static. Resetting it lets this test's first ad count as the first one.
		FGLReceiver.mActuallyFreeViewAutoDisplayed = false;
		Bundle metaData = withoutFeed();
		metaData.putString("fgl.adsorb_profile", "legacy");
		metaData.putString("fgl.adsorb.afview_location", "top");
		metaData.putString("fgl.adsorb.pushview_location", "bottom_left");
		startGame(metaData);
		send("showAd", new Intent());
		ActuallyFreeView view = FGLReceiver.mActuallyFreeView;
		assertTrue(view.isAttachedToWindow());
		assertTrue(FGLReceiver.mPushSignupView.isAttachedToWindow());
		// afview_location top puts the view at the top edge.
		assertEquals(0, view.getTop());

		tap(view, view.getWidth() / 2, view.getHeight() / 2);
		assertTrue(nextStarted().getDataString().startsWith("http://www.catalog.example/"));

		// The real timer is cancelled and its task is run at once, so the test need not wait. The
		// two settles let the work it posts finish.
		FGLReceiver.mAutoRemoveActuallyFreeViewTimer.cancel();
		new FGLReceiver.AutoRemoveAFViewTask(mGame).run();
		ExampleGame.settle();
		ExampleGame.settle();
		assertNull(view.getParent());
		assertNull(FGLReceiver.mPushSignupView);
	}

	@Test
	public void gameScreensAndEventsCarryTheirPlacementAndReachAnalytics()
	{
		Bundle metaData = withoutFeed();
		metaData.putString("fgl.googleanalytics.propertyid", "UA-000000-1");
		ExampleGame.setMetaData(metaData);
		GoogleAnalyticsManager.mInstance = null;
		// The analytics singleton is cleared and the application is recreated, so the property id
		// set in the meta-data above is picked up.
		RuntimeEnvironment.getApplication().onCreate();
		startGame(metaData);
		send("enterGameScreen", new Intent().putExtra("name", "store"));
		send("reportGameEvent", new Intent().putExtra("name", "opened_store"));
		// Entering a screen sets the current placement, and the later game event is sent under it.
		assertEquals("store", FGLReceiver.getCurrentPlacement());
		assertTrue(logged("hit UA-000000-1 screen opened_store"));
		assertTrue(logged("slot store for network game_event"));
	}

	@Test
	public void attributionIsReportedOncePerKey()
	{
		startGame(withoutFeed());
		send("reportAttribution", new Intent().putExtra("key", "campaign").putExtra("value", "spring"));
		send("reportAttribution", new Intent().putExtra("key", "campaign").putExtra("value", "summer"));
		assertTrue(logged("report attribution: key 'campaign' value 'spring'"));
		// A second value for a key that was already reported is only logged, not reported.
		assertTrue(logged("attribution already reported for key 'campaign' value 'summer'"));
	}

	@Test
	public void aPurchaseIsReportedInWholeCents()
	{
		Bundle metaData = withoutFeed();
		metaData.putString("fgl.apprelated.appkey", "example-appkey");
		startGame(metaData);
		send("reportPurchase", new Intent().putExtra("product", "gems").putExtra("price", 0.29));
		// 0.29 is sent as 29 cents. The request's log line can appear later, so the test waits for
		// it.
		assertTrue(eventually(() -> logged("doHttpGet: http://aprel.co/p/example-appkey/29?uuid=")));
	}

	@Test
	public void wholeCentsComeOutExactAndPartialCentsDrop()
	{
		Context context = RuntimeEnvironment.getApplication();
		PurchaseManager.reportPurchase(context, "pack", 1.15);
		PurchaseManager.reportPurchase(context, "pack", 1.155);
		PurchaseManager.reportAdIncome(context, 0.29);
		// In binary floating point, 1.15 × 100 is 114.99999999999999, so a bare cast would give
		// 114. The expected 115 needs an exact conversion.
		assertTrue(logged("reportPurchase: pack for 1.15 (report as 115)"));
		// The half cent of 1.155 is dropped instead of rounding up to 116.
		assertTrue(logged("reportPurchase: pack for 1.155 (report as 115)"));
		assertTrue(logged("reportAdIncome: 0.29 (report as 29)"));
	}

	@Test
	public void achievementsIncentivesAndMultiplayerReachTheirNetworks()
	{
		startGame(withoutFeed());
		send("reportAchievement", new Intent().putExtra("name", "first_win"));
		// One achievement is forwarded to each of these five networks.
		for (String network : new String[] { "bee7", "perk", "sessionm", "giftiz", "tapstream" })
			assertTrue(network, logged(network + " achievement: first_win"));

		send("promptIncentive", new Intent().putExtra("name", "double_coins").putExtra("text", "Double your coins"));
		assertTrue(mEvents.contains("onIncentiveEnabled"));

		send("showMultiplayerWall", new Intent());
		// Opening the wall starts a game at once.
		assertEquals(1, count("AdsorbManager.AdsorbOnMultiplayerGameStartedCallback("));
		send("updateMultiplayerScore", new Intent().putExtra("score", 42));
		assertTrue(logged("score 42"));
		send("completeMultiplayerGame", new Intent().putExtra("score", 50));
		send("showMultiplayerWall", new Intent());
		send("cancelMultiplayerGame", new Intent());
		// Completing the first game and cancelling the second each end one game, 2 in all.
		assertEquals(2, count("AdsorbManager.AdsorbOnMultiplayerGameEndedCallback()"));
	}

	@Test
	public void theDeviceIdIsATypeLetterAndAUuidKeptInItsPreferences()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Clearing the cached id forces it to be computed again.
		setStatic(Fudi.class, "_fudi", "");
		String fudi = DataExtension.getFudi(context);
		// One letter from v to z, followed by a lowercase UUID.
		assertTrue(fudi, fudi.matches("[vwxyz][0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertEquals(fudi, DataExtension.getFudi(context));
		// The preferences store the UUID without its leading letter.
		assertEquals(fudi.substring(1), context.getSharedPreferences("fudi", Context.MODE_PRIVATE).getString("fudi", null));
	}

	@Test
	public void theDeviceIdComesFromTheAndroidIdUnlessItIsTheKnownBrokenOne()
	{
		Context context = RuntimeEnvironment.getApplication();
		setStatic(Fudi.class, "_fudi", "");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f2c3d4e5f6071");
		// With a usable Android ID, the id is w followed by the name-based UUID of the ID's bytes.
		assertEquals("w" + UUID.nameUUIDFromBytes("5a1f2c3d4e5f6071".getBytes()), DataExtension.getFudi(context));

		setStatic(Fudi.class, "_fudi", "");
		context.getSharedPreferences("fudi", Context.MODE_PRIVATE).edit().clear().commit();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// This Android ID is not used, so the new id does not start with w. The preferences were
		// cleared above, so the id stored earlier is not picked up again.
		assertFalse(DataExtension.getFudi(context).startsWith("w"));
	}

	@Test
	public void unityPauseAndResumeAreSwallowedByTheGameActivity()
	{
		startGame(withoutFeed());
		FGLUnityConnector.pause(mGame);
		FGLUnityConnector.resume(mGame);
		ExampleGame.settle();
		for (Intent broadcast : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			assertFalse(broadcast.getAction(), broadcast.getAction().startsWith("com.sysafen.HOSTAPP"));
		assertNotNull(mGame.getWindow());
	}
}
