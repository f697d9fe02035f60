/*
 * Checks notifications and install referrers in the example game under Robolectric. The areas
 * covered are local notifications scheduled through the alarm manager, push registration, push
 * messages handled by FGLPushClientIntentService, the push sign-up overlay, and referrer parsing
 * and sending. Small static helpers reach the shadowed system services, the SDK's preference files
 * and the intent behind a notification tap. Calls to the push and referral servers fail here, so
 * several tests poll log lines with eventually and logged instead of waiting on server replies.
 */
package com.sysafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sysafen.GameTest;
import com.sysafen.example.ExampleGame;
import com.sysafen.example.ExampleGameActivity;
import com.sysafen.extensions.pushnotifications.FGLPushClientIntentService;
import com.sysafen.extensions.pushnotifications.FGLPushClientRegister;
import com.sysafen.extensions.referral.handlers.ReferralReceiver;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

public class NotificationTest extends GameTest
{
	/**
	 * The registration id the tests expect to see logged after a registration attempt.
	 */
	static final String REGISTRATION = "APA91-com.sysafen.sdk-YOUR_GCM_SENDER_ID";

	/**
	 * These two static flags outlive a single test; clearing them puts each test back at a fresh
	 * start.
	 */
	@Before
	public void newProcess()
	{
		FGLReceiver.mPushChannelSet = false;
		FGLReceiver.mPushSignupNoReopen = false;
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs(String name)
	{
		return app().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static List<Notification> notifications()
	{
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return Shadows.shadowOf(manager).getAllNotifications();
	}

	static ShadowAlarmManager alarms()
	{
		return Shadows.shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * A notification's tap target is the intent saved in its content PendingIntent, read through
	 * the Robolectric shadow.
	 */
	static Intent target(Notification notification)
	{
		return Shadows.shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void aLocalNotificationFiresAfterItsDelayAndItsTapOpensTheGame() throws Exception
	{
		startGame(ExampleGame.gameMetaData());
		// The delay is in seconds. The alarm is read only after pause, because the test expects it
		// to be scheduled when the game goes to the background.
		send("enableLocalNotification", new Intent().putExtra("title", "Come back").putExtra("message", "The dragon misses you").putExtra("delay", 3600));
		long now = System.currentTimeMillis();
		mController.pause();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// 3600 seconds becomes now + 3,600,000 ms; the 5 second margin absorbs the time between
		// send and the clock read.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 3600 * 1000L)) < 5000);

		// Sending the alarm's PendingIntent delivers what the alarm would and posts the
		// notification.
		alarm.operation.send();
		ExampleGame.settle();
		Notification notification = notifications().get(0);
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The dragon misses you", notification.extras.getString(Notification.EXTRA_TEXT));

		Intent tap = target(notification);
		assertEquals(ExampleGameActivity.class.getName(), tap.getComponent().getClassName());
		// Starting the game with the tap intent must log the launch as coming from
		// local_notification.
		startGame(ExampleGame.gameMetaData(), tap);
		assertTrue(logged("for network local_notification"));
	}

	@Test
	public void disablingOrResumingCancelsTheLocalNotification()
	{
		startGame(ExampleGame.gameMetaData());
		send("enableLocalNotification", new Intent().putExtra("message", "Play again").putExtra("delay", 60));
		// The alarm exists only while the game is paused: resume removes it, and pause schedules
		// it again.
		mController.pause();
		assertNotNull(alarms().peekNextScheduledAlarm());
		mController.resume();
		assertNull(alarms().peekNextScheduledAlarm());

		mController.pause();
		assertNotNull(alarms().peekNextScheduledAlarm());
		// After disable, the pending alarm is gone, and a later pause no longer schedules one.
		send("disableLocalNotification", new Intent());
		assertNull(alarms().peekNextScheduledAlarm());
		mController.resume().pause();
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void optingInRegistersWithGcmAndOptingOutUnregisters() throws Exception
	{
		startGame(ExampleGame.gameMetaData());
		send("enablePushNotifications", new Intent());
		final SharedPreferences gcm = prefs("ExampleGameActivity");
		// The log is polled with eventually rather than checked once. The backend send fails, yet
		// the id is logged and the opt-in flag is stored.
		assertTrue(eventually(() -> logged("sendRegistrationIdToBackend: failed")));
		assertTrue(logged("registration=" + REGISTRATION));
		assertTrue(prefs(FGLReceiver.FGL_PREFERENCES_FILE).getBoolean("adsorb_optin_pushnotif", false));
		// The push server can't be reached here, so the ID is not kept as registered.
		assertFalse(gcm.contains("registration_id"));

		// The id is stored with the current versionCode in the form the test expects the
		// registration code to keep it, which gives disable an id to unregister.
		int version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
		gcm.edit().putString("registration_id", REGISTRATION).putInt("appVersion", version).commit();
		send("disablePushNotifications", new Intent());
		assertTrue(eventually(() -> logged("sendUnregistrationIdToBackend - ")));
		assertFalse(prefs(FGLReceiver.FGL_PREFERENCES_FILE).getBoolean("adsorb_optin_pushnotif", true));
	}

	/**
	 * Counts the log messages that contain text; entries with a null message are skipped.
	 */
	static long logCount(String text)
	{
		return ShadowLog.getLogs().stream().filter(item -> item.msg != null && item.msg.contains(text)).count();
	}

	@Test
	public void anOptedInPlayerIsRegisteredAgainOnTheNextStartUntilThePushServerHasTheId()
	{
		// Because the player opted in beforehand and the id never reached the server, each start
		// registers again: two starts give two failed sends and two logged ids.
		prefs(FGLReceiver.FGL_PREFERENCES_FILE).edit().putBoolean("adsorb_optin_pushnotif", true).commit();
		startGame(ExampleGame.gameMetaData());
		assertTrue(eventually(() -> logged("sendRegistrationIdToBackend: failed")));
		startGame(ExampleGame.gameMetaData());
		assertTrue(eventually(() -> logCount("sendRegistrationIdToBackend: failed") == 2));
		assertEquals(2, logCount("registration=" + REGISTRATION));
	}

	@Test
	public void thePushChannelIsSetOnce()
	{
		startGame(ExampleGame.gameMetaData());
		// The first channel wins; the second call leaves m_channel as "puzzle".
		send("setPushNotificationsChannel", new Intent().putExtra("channel", "puzzle"));
		send("setPushNotificationsChannel", new Intent().putExtra("channel", "racing"));
		assertEquals("puzzle", FGLPushClientRegister.m_channel);
	}

	/**
	 * Builds a url-kind push message with a link, a message and the given thumb; callers add a
	 * title or change the kind.
	 */
	static Intent pushMessage(String thumb)
	{
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("intent", "url").putExtra("URL", "https://games.example/dragon").putExtra("message", "A new dragon game is out").putExtra("thumb", thumb);
	}

	/**
	 * Creates the intent service and runs handleIntent on the calling thread, so the notification
	 * exists when this returns.
	 */
	static void handle(Intent message)
	{
		Robolectric.buildIntentService(FGLPushClientIntentService.class, message).create().handleIntent();
	}

	@Test
	public void aPushMessageShowsANotificationThatOpensItsUrl()
	{
		startGame(ExampleGame.gameMetaData());
		// The broadcast must start FGLPushClientIntentService; the test then handles that started
		// intent itself.
		app().sendBroadcast(pushMessage("dg").putExtra("title", "New game"));
		ExampleGame.settle();
		Intent started = Shadows.shadowOf(app()).getNextStartedService();
		assertEquals(FGLPushClientIntentService.class.getName(), started.getComponent().getClassName());

		handle(started);
		Notification notification = notifications().get(0);
		assertEquals("New game", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A new dragon game is out", notification.extras.getString(Notification.EXTRA_TEXT));
		// The tap opens the message's URL rather than the game.
		assertEquals("https://games.example/dragon", target(notification).getDataString());
	}

	@Test
	public void theThumbChoosesTheNotificationsIcons()
	{
		// The thumb picks the small icon: dg, how and dragon each map to their own drawable. A
		// message of kind app gets the dragon icon even with thumb dg.
		handle(pushMessage("dg"));
		assertEquals(R.drawable.dg_small, notifications().get(0).icon);
		handle(pushMessage("how"));
		assertEquals(R.drawable.how_small, notifications().get(0).icon);
		handle(pushMessage("dragon"));
		assertEquals(R.drawable.dragon_small, notifications().get(0).icon);
		handle(pushMessage("dg").putExtra("intent", "app"));
		assertEquals(R.drawable.dragon_small, notifications().get(0).icon);
	}

	@Test
	public void aLocalNotificationQualifiesAShortActivityNameWithItsPackage()
	{
		// The activity name has no package, so the tap target becomes the package plus the name,
		// while the component's package is the app's own. The intent also carries
		// fgl_ln_is_notification set to 1.
		Intent fired = new Intent().putExtra("fgl_ln_title", "Title").putExtra("fgl_ln_message", "Message").putExtra("fgl_ln_package", "com.sysafen.example").putExtra("fgl_ln_activity", "ExampleGameActivity");
		new FGLNotificationReceiver().onReceive(app(), fired);
		Intent tap = target(notifications().get(0));
		assertEquals("com.sysafen.example.ExampleGameActivity", tap.getComponent().getClassName());
		assertEquals(app().getPackageName(), tap.getComponent().getPackageName());
		assertEquals(1, tap.getIntExtra("fgl_ln_is_notification", 0));
	}

	/**
	 * Sends a down and an up at the same point 50 ms apart, which the view takes as a tap, then
	 * lets queued work run.
	 */
	static void tap(PushSignupView view, float x, float y)
	{
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		ExampleGame.settle();
	}

	@Test
	public void thePushSignupViewShowsOnTheMainMenuTogglesAndCloses()
	{
		Bundle metaData = ExampleGame.gameMetaData();
		metaData.putString("fgl.adsorb.pushview_location", "top_right");
		startGame(metaData);
		// A screen named main_menu that allows overlays shows the view, and the location meta-data
		// puts it at the top right.
		Intent mainMenu = new Intent().putExtra("name", "main_menu").putExtra("allow_overlays", true);
		send("enterGameScreen", mainMenu);
		PushSignupView view = FGLReceiver.mPushSignupView;
		assertTrue(view.isAttachedToWindow());

		// A tap at a quarter of the width and mid height stores the opt-in flag.
		tap(view, view.getWidth() / 4, view.getHeight() / 2);
		assertTrue(prefs(FGLReceiver.FGL_PREFERENCES_FILE).getBoolean("adsorb_optin_pushnotif", false));
		// A tap two pixels in from the top-right corner closes the view: it is detached, the
		// static reference is cleared, and registration follows.
		tap(view, view.getWidth() - 2, 2);
		assertFalse(view.isAttachedToWindow());
		assertNull(FGLReceiver.mPushSignupView);
		assertTrue(eventually(() -> logged("registration=" + REGISTRATION)));

		send("enterGameScreen", mainMenu);
		assertTrue(FGLReceiver.mPushSignupView.isAttachedToWindow());
		// Entering any other screen, or leaving the screen, removes the view again.
		send("enterGameScreen", new Intent().putExtra("name", "level_1"));
		assertNull(FGLReceiver.mPushSignupView);
		send("enterGameScreen", mainMenu);
		send("leaveGameScreen", new Intent());
		assertNull(FGLReceiver.mPushSignupView);
	}

	@Test
	public void anInstallReferrerIsStoredThenSentOnResumeAndKeptUntilConfirmed()
	{
		// The referrer arrives URL-encoded: %3D and %26 decode to = and &, and the utm_source
		// value is stored under tag.
		app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail"));
		ExampleGame.settle();
		assertEquals("newsletter", ReferralReceiver.retrieveReferral(app()).get("tag"));

		startGame(ExampleGame.gameMetaData());
		assertTrue(eventually(() -> logged("sendReferral: tag: raw_referrer, value: utm_source=newsletter&utm_medium=email")));
		// Sending the referral fails here, so adsorb_install_tracked stays false and the stored
		// referral is kept.
		assertTrue(eventually(() -> logged("sendReferral: exception sending referral")));
		assertFalse(prefs(FGLReceiver.FGL_PREFERENCES_FILE).getBoolean("adsorb_install_tracked", false));
		assertEquals("email", ReferralReceiver.retrieveReferral(app()).get("utm_medium"));
	}

	@Test
	public void aReferrerIsParsedIntoItsPairsAndTag()
	{
		ReferralReceiver receiver = new ReferralReceiver();
		// Pairs split at the first =, so data keeps x=y; a bare key such as promo is stored as
		// "true", and utm_source becomes tag.
		receiver.onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=a&promo&data=x=y"));
		assertEquals("a", ReferralReceiver.retrieveReferral(app()).get("tag"));
		assertEquals("true", ReferralReceiver.retrieveReferral(app()).get("promo"));
		assertEquals("x=y", ReferralReceiver.retrieveReferral(app()).get("data"));

		// A referrer without pairs is taken whole as the tag.
		receiver.onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "spring_sale"));
		assertEquals("spring_sale", ReferralReceiver.retrieveReferral(app()).get("tag"));

		// This referrer holds a % that is not followed by two hex digits; afterwards the earlier
		// tag spring_sale is still returned.
		receiver.onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=sale&utm_content=50%off"));
		assertEquals("spring_sale", ReferralReceiver.retrieveReferral(app()).get("tag"));
	}
}
