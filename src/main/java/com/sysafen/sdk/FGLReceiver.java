/*
 * Routes game commands and ad-network results for an in-game ads and engagement SDK. receive()
 * reads a "command" extra from an Intent and dispatches it to interstitial ads, a rating prompt,
 * rewarded ads on three channels (success, helper, neutral), network filters, ad suspension, local
 * and push notifications, overlays and multiplayer hooks. Results travel back through the static
 * on... callbacks. These record per-filter status in static maps and report each change as a local
 * broadcast "com.sysafen.ADSORB_EVENT" whose "type" extra names the event. All state is static and
 * shared by the process: most entry points take the mSync lock, and lasting flags live in the
 * FGL_adsorb_preferences SharedPreferences file. The host activity must forward its lifecycle
 * calls, from onCreate to onDestroy, so the SDK can start and pause the interstitial handler, arm
 * notifications and run the rewarded-ad auto-load timer.
 */
package com.sysafen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.data.Fudi;
import com.sysafen.dsoNotify.DeviceSharedObject;
import com.sysafen.extensions.pushnotifications.FGLPushClientRegister;
import com.sysafen.extensions.referral.FGLReferral;
import com.sysafen.sdk.achievement.AchievementManager;
import com.sysafen.sdk.crosspromo.CrossPromoClient;
import com.sysafen.sdk.incentive.IncentiveManager;
import com.sysafen.sdk.multiplayer.MultiplayerManager;
import com.sysafen.sdk.purchase.PurchaseManager;
import com.sysafen.sdk.showAd.CommandShowAdHandler;
import com.sysafen.sdk.showRewarded.RewardNetwork;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;
import com.flurry.android.FlurryAgent;
import com.mobileposse.client.sdk.core.CoreSDK;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Instances hold no state: onReceive, like emulateReceive, takes mSync and hands the intent to the
 * static receive. Every other member is static and can be called without a receiver object.
 */
public class FGLReceiver extends BroadcastReceiver
{
	private static final String TAG = "FGLSDK::FGLReceiver";
	/**
	 * Logged once per process by onCreate, guarded by mVersionLogged.
	 */
	public static final String	SDK_VERSION				= "1.5.11";
	/**
	 * Sender id passed to each FGLPushClientRegister register and unregister call in this class,
	 * and to BatchManager.onCreate.
	 */
	public static final String	GCM_PUSH_PROJECT_ID		= "YOUR_GCM_SENDER_ID";

	//	shared preferences items
	public static final String	FGL_PREFERENCES_FILE	= "FGL_adsorb_preferences";

	/**
	 * Filled lazily by getProfile from the manifest meta-data "fgl.adsorb_profile". After the
	 * first call it is never null; an absent key becomes "". The values "legacy", "legacy_iap" and
	 * "premium" change behaviour throughout the class.
	 */
	static String mProfile = null;				// the app's adsorb profile
	/**
	 * Attached to every impression logged here. setCurrentPlacement never stores null, but the
	 * enterGameScreen command copies the "name" extra as is, so it can become null there.
	 */
	static String mCurrentPlacement = "default";// the current lobby position (main menu, game end, store, etc.)
	/**
	 * Java monitors are reentrant, so code that already holds this lock can call other
	 * synchronized callbacks (for example onSuccessRewardedAdUnavailableForAllFilters calling
	 * onSuccessRewardedAdUnavailable) without blocking itself.
	 */
	public static Object mSync = new Object();	// shared lock for synchronized access 
	/**
	 * Read only by the enterGameScreen command, and only together with the "main_menu" placement,
	 * to decide whether the push signup view may appear.
	 */
	static boolean mPlacementOverlaysAllowed = false; // are overlays (e.g. push signup view) allowed for this placement?
	static boolean mVersionLogged = false; 		// has the version been logged?
	
	// interstitial ad status
	static boolean mInterstitialAdsAvailable = false;
	/**
	 * Starts true so that, before any ad is requested, enterGameScreen inserts the push signup
	 * view at once. showAd sets this and mInterstitialAdFailed to false. While both are false an
	 * ad counts as in progress and the signup view is queued instead.
	 */
	static boolean mInterstitialAdDismissed = true;
	/**
	 * Set by onInterstitialAdFailed and by the first onInterstitialAdsAvailable. It is also the
	 * once-only guard for the failure broadcast until showAd clears it again.
	 */
	static boolean mInterstitialAdFailed = false;
	/**
	 * Becomes true on the first availability or failure report. From then on the refreshState
	 * command replays the interstitial status to late listeners.
	 */
	static boolean mInterstitialAdsStatusKnown = false;

	// ad overlay ready status
	static boolean mAdOverlayReady = false;
	
	// success ad statuses
	static HashMap<String, Boolean>	mSuccessRewardedAdReady			= new HashMap<String, Boolean>();
	/**
	 * These per-filter maps use the filter name as key and hold true once the matching event has
	 * been broadcast for that filter. A callback broadcasts only when its key is absent, so each
	 * event reaches the game at most once per filter until a load or show command clears the map.
	 */
	static HashMap<String, Boolean>	mSuccessRewardedAdUnavailable	= new HashMap<String, Boolean>();
	/**
	 * Cleared, together with the failed and granted maps, by each show command that is not blocked
	 * by suspension.
	 */
	static HashMap<String, Boolean>	mSuccessRewardedAdDismissed		= new HashMap<String, Boolean>();
	/**
	 * Also receives the synthetic failure sent when a show command arrives while ads are
	 * suspended. That failure is not cleared there, so repeated blocked shows for the same filter
	 * broadcast only once.
	 */
	static HashMap<String, Boolean>	mSuccessRewardedAdFailed		= new HashMap<String, Boolean>();
	/**
	 * Guards onSuccessRewardGranted so a network that reports the reward twice for one show grants
	 * it only once.
	 */
	static HashMap<String, Boolean>	mSuccessRewardGranted			= new HashMap<String, Boolean>();
	
	/**
	 * Network type of the last success ad reported ready, taken from rewardNetwork.type(Success)
	 * in onSuccessRewardedAdReady.
	 */
	static String mSuccessRewardedAdType = null;
	
	// helper ad statuses
	static HashMap<String, Boolean>	mHelperRewardedAdReady			= new HashMap<String, Boolean>();
	/**
	 * Helper-channel counterparts of the success maps, with the same once-per-filter broadcast
	 * rule and the same clearing by loadRewardedHelperAd and showRewardedHelperAd.
	 */
	static HashMap<String, Boolean>	mHelperRewardedAdUnavailable	= new HashMap<String, Boolean>();
	static HashMap<String, Boolean>	mHelperRewardedAdDismissed		= new HashMap<String, Boolean>();
	static HashMap<String, Boolean>	mHelperRewardedAdFailed			= new HashMap<String, Boolean>();
	static HashMap<String, Boolean>	mHelperRewardGranted			= new HashMap<String, Boolean>();
	
	/**
	 * Network type of the last helper ad reported ready, set in onHelperRewardedAdReady.
	 */
	static String mHelperRewardedAdType = null;
	
	// neutral ad statuses
	static HashMap<String, Boolean>	mNeutralRewardedAdReady			= new HashMap<String, Boolean>();
	/**
	 * Neutral-channel counterparts of the success maps. onCreate for legacy profiles replaces the
	 * ready and unavailable maps with new empty ones instead of clearing them.
	 */
	static HashMap<String, Boolean>	mNeutralRewardedAdUnavailable	= new HashMap<String, Boolean>();
	static HashMap<String, Boolean>	mNeutralRewardedAdDismissed		= new HashMap<String, Boolean>();
	static HashMap<String, Boolean>	mNeutralRewardedAdFailed 		= new HashMap<String, Boolean>();
	static HashMap<String, Boolean>	mNeutralRewardGranted			= new HashMap<String, Boolean>();
	
	/**
	 * Network type of the last neutral ad reported ready, set in onNeutralRewardedAdReady.
	 */
	static String mNeutralRewardedAdType = null;
	
	// set once the ad handler has been started
	static boolean mStarted = false;

	// set if the game is running in active mode
	static boolean mRunning = false;

	// configured rating plea frequency and rewarded ad suspension time
	static int mConfiguredRatingPleaFrequency = -1;
	/**
	 * The default applies until setServerConfig receives "rewardedAdSuspensionTime". Legacy
	 * profiles use it when a success reward is granted and in the success ad's reward text.
	 */
	static int mConfiguredAdSuspensionHoursSuccess = 24;	// hours
	/**
	 * Derived by setServerConfig as a twelfth of the success hours, at least 1. With the default
	 * 24 success hours a server value of 86400 seconds gives 24 and 2. Legacy profiles use it for
	 * neutral rewards and in the neutral prompt text.
	 */
	static int mConfiguredAdSuspensionHoursNeutral = 2;		// hours

	// local notification data
	static String mLocalNotificationTitle = null;
	/**
	 * Title and message are stored by enableLocalNotification and used by onPause. A null message
	 * means no alarm is armed; a null title falls back to the app label in armLocalNotification.
	 */
	static String mLocalNotificationMessage = null;
	/**
	 * Delay in seconds from the moment the game is paused. enableLocalNotification defaults it to
	 * 86400 seconds, one day.
	 */
	static int mLocalNotificationDelay = 0;

	// filters for rewarded ads by network type
	static HashMap<String, String> mSuccessNetworkFilters = new HashMap<String, String>();
	/**
	 * Filter name mapped to a network type, per channel. The filter commands default a missing
	 * name to "default". The ...UnavailableForAllFilters methods walk these keys, or report
	 * "default" alone when the map is empty.
	 */
	static HashMap<String, String> mHelperNetworkFilters = new HashMap<String, String>();
	/**
	 * Returned as the live map by getNeutralNetworkFilters, so callers see later filter commands.
	 */
	static HashMap<String, String> mNeutralNetworkFilters = new HashMap<String, String>();

	// variables for rewarded ad units, per network
	static HashMap<String, JSONObject> mSuccessNetworkVars = new HashMap<String, JSONObject>();
	/**
	 * Network name mapped to the parsed "vars" JSON of the set...AdVars commands. A later command
	 * for the same network replaces the earlier object.
	 */
	static HashMap<String, JSONObject> mHelperNetworkVars = new HashMap<String, JSONObject>();
	/**
	 * Read through getNeutralNetworkVars, which returns a fresh empty object for networks with no
	 * entry.
	 */
	static HashMap<String, JSONObject> mNeutralNetworkVars = new HashMap<String, JSONObject>();
	
	// auto settings for rewarded ads
	static String mAutoSuccessAchievement = null;
	/**
	 * Copied from the set...AdsAutoMode commands and passed unchanged to the load calls in
	 * autoLoadRewardedAds. They stay null until their command arrives.
	 */
	static String mAutoSuccessReward = null;
	static String mAutoHelperCaption = null;
	static String mAutoHelperEnticement = null;
	static String mAutoHelperReward = null;
	static String mAutoHelperButton = null;
	static String mAutoNeutralCaption = null;
	static String mAutoNeutralBody = null;
	
	/**
	 * Set by the set...AdsAutoMode commands. While a flag is true, the matching manual load
	 * command is ignored and loads come from autoLoadRewardedAds, driven by the timer, filter and
	 * vars changes, and dismiss or fail callbacks.
	 */
	static boolean mAutoLoadSuccessAds = false;
	static boolean mAutoLoadHelperAds = false;
	static boolean mAutoLoadNeutralAds = false;

	/**
	 * Passed as the use_game_gui argument of auto loads. The neutral one is forced true when both
	 * neutral caption and body are null.
	 */
	static boolean mAutoSuccessGameGUI = false;
	static boolean mAutoHelperGameGUI = false;
	static boolean mAutoNeutralGameGUI = false;

	/**
	 * Per-channel readiness for auto mode. A ready callback sets it true; unavailable, dismissed
	 * and failed callbacks set it false. autoLoadRewardedAds reloads only channels whose flag is
	 * false, so a ready ad is not thrown away by a timer tick.
	 */
	static boolean mAutoSuccessAdReady = false;
	static boolean mAutoHelperAdReady = false;
	static boolean mAutoNeutralAdReady = false;
	
	/**
	 * Holds at most one pending one-shot reload. startAutoLoadTimer cancels any previous timer
	 * before making a new one.
	 */
	static Timer mAutoLoadTimer = null;
	
	// status for legacy mode 
	static boolean mLegacySuccessAdReady = false;
	/**
	 * Tracked only for the "legacy" and "legacy_iap" profiles. onInterstitialAdDismissed reads
	 * these to offer an ad-removal reward once the legacy counter reaches zero.
	 */
	static boolean mLegacyNeutralAdReady = false;
	/**
	 * Neutral network type for legacy profiles. The value "survey" switches the dialog text from
	 * watching a video to completing a survey.
	 */
	static String mLegacyNeutralAdType = null;
	
	// variables for the actually free games view
	static ActuallyFreeView mActuallyFreeView = null;
	/**
	 * Created by onInterstitialAdDismissed when the view is shown automatically.
	 * AutoRemoveAFViewTask runs on it 30 seconds later.
	 */
	static Timer mAutoRemoveActuallyFreeViewTimer = null;
	/**
	 * Makes the automatic display happen at most once per process, however many interstitials are
	 * dismissed.
	 */
	static boolean mActuallyFreeViewAutoDisplayed = false;
	/**
	 * True between the automatic insert and the timed removal. AutoRemoveAFViewTask removes the
	 * views only while it is set.
	 */
	static boolean mActuallyFreeViewAutoShowing = false;

	// variables for the legacy achievement push
	static Timer mLegacyAchievementTimer = null;
	/**
	 * Wall-clock milliseconds of the last legacy achievement report. 0 means never armed, so
	 * onStart waits the full two minutes the first time.
	 */
	static long mLegacyAchievementTimestamp = 0;
	
	// variables for the push signup view
	static RelativeLayout mPushRootView = null;
	/**
	 * Signup view state shared by the insert, remove and queue paths, always changed on the UI
	 * thread under mSync. mPushRootView is the full-screen container that actually gets detached.
	 */
	static PushSignupView mPushSignupView = null;
	/**
	 * Set when removal starts and cleared when a new view is inserted, so repeat remove calls
	 * during the fade-out don't start a second animation.
	 */
	static boolean mPushSignupRemoved = false;
	/**
	 * Set by enterGameScreen while an interstitial is in progress. Consumed by
	 * onInterstitialAdDismissed or onInterstitialAdFailed, and cleared by removePushSignupView.
	 */
	static boolean mPushSignupQueued = false;
	/**
	 * Once true, setPushChannel ignores further channels, so the first channel from the manifest
	 * or from a command wins for the process.
	 */
	static boolean mPushChannelSet = false;
	/**
	 * Records whether the next removal was started by the user. removePushSignupView reads it and
	 * then resets it to false.
	 */
	static boolean mPushDismissedByUser = false;
	/**
	 * Kept in memory only. When true, insertPushSignupView shows nothing for the rest of the
	 * process.
	 */
	static boolean mPushSignupNoReopen = false;
	
	/**
	 * Three gates for the start-up interstitial. showPrerollAd proceeds only when all are true.
	 * Each flips to true once and calls showPrerollAd right after, so only the call that completes
	 * the set passes, and the preroll is tried at most once per process.
	 */
	static boolean mPrerollCanShowAds = false;
	static boolean mPrerollAdsAvailable = false;
	static boolean mPrerollAdsReady = false;

	// Flurry data
	static String mFlurryApiKey = null;
	
	// map to tell if attribution information has been reported
	static HashMap<String, String> mAttributionMap = new HashMap<String, String>();
	
	/**
	 * Dispatches on the "command" extra through one if/else chain, so each intent runs exactly one
	 * branch. Callers are expected to hold mSync (onReceive and emulateReceive take it). Commands
	 * that cast the context to Activity fail inside their own try blocks, and are only logged,
	 * when given a non-activity context.
	 */
	public static void receive(Context context, Intent intent)
	{
		Log.d(TAG, "Received intent");

		String command = null;
		try
		{
			// getExtras() returns null for an intent with no extras. The exception from that is
			// swallowed, command stays null, and the intent is ignored.
			command = intent.getExtras().getString("command");
		}
		catch (Exception e)
		{
		}
		
		if (command != null)
		{
			Log.d(TAG, "Command is " + command);

			// refreshState is checked first, so it is answered in every profile. The next branch
			// then drops every command except showAd for the "legacy" and "legacy_iap" profiles,
			// which keeps those profiles on the built-in flow driven by interstitial dismissals.
			if (command.equals("refreshState"))
			{
				// status update
				try
				{
					// delayed interstitial ads status updates
					if (mInterstitialAdsStatusKnown)
					{
						Log.d(TAG, "report interstitial ads status");
						// mInterstitialAdsAvailable is never set back to false in this class. Once
						// ads have been available, the replay reports availability even if a later
						// show failed.
						if (mInterstitialAdsAvailable)
						{
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onInterstitialAdsAvailable"));
						}
						else
						{
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onInterstitialAdFailed"));
						}
					}
				}
				catch (Exception e)
				{
				}
			
				// ad overlay status updates
				try
				{
					Log.d(TAG, "report ad overlay status");
					// The overlay status is always replayed, as one of the two events, whether or
					// not it has ever changed.
					if (mAdOverlayReady)
					{
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onAdOverlayReady"));
					}
					else
					{
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onAdOverlayUnavailable"));
					}
				}
				catch (Exception e)
				{
				}
			}
			else if ((getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap")) && command.equals("showAd") == false)
			{
				// ignore everything else in legacy mode
				Log.d(TAG, "legacy mode - ignore " + command);
			}
			else if (command.equals("showAd"))
			{
				// show the interstitial ad, possibly preceded by a rating prompt
				if (context != null)
				{
					// Records that an ad was requested, then chooses between the rating prompt and
					// the interstitial. Both paths end in an interstitial result callback, except
					// when the user accepts the rating.
					SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);

					// set the ad_displayed flag
					if (prefs.getBoolean("adsorb_ad_displayed", false) == false)
					{
						// Written only on the first showAd, which saves a commit on every later
						// call.
						prefs.edit().putBoolean("adsorb_ad_displayed", true).commit();
					}

					// if the user hasn't rated the game yet, check for a rating prompt frequency in the configuration
					String strMarket = null;
					String strPackageName = null;
					boolean bShowRatingPrompt = false;
					try
					{
						// check the configured rating plea frequency
						if (prefs.getBoolean("adsorb_is_rated", false) == false)
						{
							// 0 means the prompt is off. Bundle.getInt returns 0 for a missing
							// "fgl.rating_plea_frequency" key, so apps without it never prompt
							// unless the server configures a value.
							int nRatingFrequency = 0;
							
							try
							{
								strPackageName = context.getPackageName();
								ApplicationInfo app = context.getPackageManager().getApplicationInfo(strPackageName, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
								if (app.metaData != null)
								{
									nRatingFrequency = app.metaData.getInt("fgl.rating_plea_frequency");
								}
							}
							catch (Exception e)
							{
							}
							
							// A server value of 0 or more from setServerConfig overrides the
							// manifest. -1 means none was received, and a server 0 turns the
							// prompt off.
							if (mConfiguredRatingPleaFrequency >= 0)
							{
								nRatingFrequency = mConfiguredRatingPleaFrequency;
							}
							
							try
							{
								ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
								if (app.metaData != null)
								{
									strMarket = app.metaData.getString("fgl.market");
								}
							}
							catch (Exception e)
							{
							}
						
							// Example: frequency 3, market "googleplay", counter 3 after three
							// dismissed interstitials gives 3 >= 3, so the prompt shows. Any
							// market other than "googleplay" or "amazon", or a missing one, never
							// prompts.
							if (nRatingFrequency > 0 && strMarket != null && (strMarket.equals("googleplay") || strMarket.equals("amazon")))
							{
								int nInterstitialCount = prefs.getInt("adsorb_rating_ads", 0);
								// The counter is raised by onInterstitialAdDismissed and reset to
								// 0 when the user declines or backs out of the prompt.
								if (nInterstitialCount >= nRatingFrequency)
								{
									Log.d(TAG, nInterstitialCount + "/" + nRatingFrequency + " ads, time to show rating prompt");
									
									bShowRatingPrompt = true;
								}
								else
								{
									Log.d(TAG, nInterstitialCount + "/" + nRatingFrequency + " ads, not time for the rating prompt yet");
								}
							}
						}
					}
					catch (Exception e)
					{
					}
					
					// reset the interstitial ad status since we may be showing new ads
					mInterstitialAdDismissed = false;
					// Clearing both flags marks an ad as in progress, so enterGameScreen queues
					// the push signup view until a dismissed or failed callback sets one of them
					// again.
					mInterstitialAdFailed = false;
					
					// show ad or rating prompt
					if (bShowRatingPrompt && strMarket != null && strPackageName != null && context instanceof Activity && AdsorbUtils.hasInternetConnectivity(context))
					{
						// The prompt also needs an Activity context and a connection. Without them
						// the plain interstitial runs and the counter keeps its value, so the next
						// showAd checks again.
						try
						{
							// create final copies of objects/strings before they go out of scope
							final Activity finalActivity = (Activity) context;
							final SharedPreferences finalPrefs = prefs;
							String finalRatingUrl = null;
							// Only two markets reach this point: "amazon" gets the Amazon store
							// page for this package and every other value the Google Play page.
							if (strMarket.equals("amazon"))
							{
								finalRatingUrl = "http://www.amazon.com/gp/mas/dl/android?p=" + strPackageName;
							}
							else
							{
								finalRatingUrl = "https://play.google.com/store/apps/details?id=" + strPackageName;
							}
							final String finalRatingUrl2 = finalRatingUrl;

							// Dialogs must be built on the UI thread, and receive may be running
							// on the broadcast thread.
							finalActivity.runOnUiThread(new Runnable() 
							{
								public void run() 
								{
									AlertDialog.Builder moreGamesBuilder = new AlertDialog.Builder(finalActivity);

									moreGamesBuilder.setTitle("Rate this game");
									moreGamesBuilder.setMessage("Give it five stars to help us build more great games for free!");

									// One impression is logged per dialog build, and its tracker
									// is reused so accept and decline events attach to it.
									final ImpressionTracker impressionTracker = AdsorbEvent.logImpression(mCurrentPlacement, "rating");

									// Accepting marks the game rated for good and reports the
									// interstitial as dismissed without showing an ad, so the
									// game's flow continues. That dismissal also raises the
									// counter, which is harmless now that adsorb_is_rated is set.
									moreGamesBuilder.setNeutralButton("RATE NOW!", new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface arg0, int arg1) 
										{
											Log.d(TAG, "rating accepted");
											
											// prevent showing the prompt again
											finalPrefs.edit().putBoolean("adsorb_is_rated", true).commit();

											// record the acceptance
											AdsorbEvent.logEvent(impressionTracker, "rating_accept");

											// open google or amazon play
											try
											{
												Uri uri = Uri.parse(finalRatingUrl2);
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												context.startActivity(intent);

												// report the interstitial as dismissed
												onInterstitialAdDismissed(context);
											}
											catch (Exception e)
											{
												Log.d(TAG, "exception while opening the rating URL: " + e.toString());
											}
										}
									});

									// Declining resets the counter, so the prompt returns only
									// after another full run of frequency dismissals, and then
									// shows the ad the user was due.
									moreGamesBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface arg0, int arg1) 
										{
											Log.d(TAG, "rating declined");
											
											// reset rating plea count
											finalPrefs.edit().putInt("adsorb_rating_ads", 0).commit();
											
											// record the decline
											AdsorbEvent.logEvent(impressionTracker, "rating_decline");
											
											// continue with the regular code to show the ad
											showInterstitialAd(context);
										}
									});

									// Backing out with the back key is treated exactly like
									// "Later".
									moreGamesBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										public void onCancel(DialogInterface arg0) 
										{
											Log.d(TAG, "backed out of rating prompt");
											
											// reset rating plea count
											finalPrefs.edit().putInt("adsorb_rating_ads", 0).commit();
											
											// record the decline
											AdsorbEvent.logEvent(impressionTracker, "rating_decline");
											
											// continue with the regular code to show the ad
											showInterstitialAd(context);
										}
									});

									AlertDialog moreGamesDialog = moreGamesBuilder.create();
									// Touches outside the dialog are ignored so it can only close
									// through a button or the back key, each of which continues
									// the ad flow.
									moreGamesDialog.setCanceledOnTouchOutside(false);
									moreGamesDialog.show();
								}
							});
						}
						catch (Exception e)
						{
							// If the prompt cannot be built, the counter is reset and the ad is
							// shown, so the failure doesn't block ads or repeat on every call.
							Log.d(TAG, "exception while building rating prompt: " + e.toString());
							
							// try to continue with the regular code to show the ad
							prefs.edit().putInt("adsorb_rating_ads", 0).commit();
							showInterstitialAd(context);
						}
					}
					else
					{
						// no rating prompt, continue with the regular code to show the ad
						showInterstitialAd(context);
					}
				}
			}
			else if (command.equals("moreGames"))
			{
				// Market "wildtangent", compared without case, gets a full-screen image view. Any
				// other market tries CrossPromoClient first and falls back to the web dialog in
				// showMoreGames only when that call returns false.
				String strMarket = null;
				try
				{
					ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
					if (app.metaData != null)
					{
						strMarket = app.metaData.getString("fgl.market");
					}
				}
				catch (Exception e)
				{
				}
			
				if (strMarket != null && strMarket.equalsIgnoreCase("wildtangent"))
				{
					insertWildTangentView(context);
				}
				else
				{
					if (CrossPromoClient.getInstance().showMoreGames() == false)
					{
						showMoreGames(context);
					}
				}
			}
			else if (command.equals("newsletter"))
			{
				// Same market switch as moreGames: "wildtangent" shows the image view, others open
				// an email draft.
				String strMarket = null;
				try
				{
					ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
					if (app.metaData != null)
					{
						strMarket = app.metaData.getString("fgl.market");
					}
				}
				catch (Exception e)
				{
				}
			
				if (strMarket != null && strMarket.equalsIgnoreCase("wildtangent"))
				{
					insertWildTangentView(context);
				}
				else
				{
					subscribeToNewsletter(context);
				}
			}
			else if (command.equals("actuallyFree"))
			{
				// Same market switch: "wildtangent" shows the image view, others open the games
				// page in a browser.
				String strMarket = null;
				try
				{
					ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
					if (app.metaData != null)
					{
						strMarket = app.metaData.getString("fgl.market");
					}
				}
				catch (Exception e)
				{
				}
			
				if (strMarket != null && strMarket.equalsIgnoreCase("wildtangent"))
				{
					insertWildTangentView(context);
				}
				else
				{
					showActuallyFreeGames(context);
				}
			}
			else if (command.equals("setRewardedSuccessAdVars"))
			{
				// record rewarded ad unit variables for the given network
				try
				{
					// The vars are stored before any activity cast. A non-activity context
					// therefore still updates the map; only the reload fails and is logged. A
					// "vars" string that doesn't parse throws and leaves the map unchanged.
					final String strNetwork = intent.getStringExtra("network");
					final String strVars = intent.getStringExtra("vars");

					mSuccessNetworkVars.put(strNetwork, new JSONObject(strVars));

					// In auto mode the timer is stopped first so it can't fire during the reload.
					// The ready flag is dropped so autoLoadRewardedAds actually reloads with the
					// new vars, and the timer is then re-armed for a fresh two minutes.
					if (mAutoLoadSuccessAds)
					{
						Log.d(TAG, "reload success ad following vars change");
						stopAutoLoadTimer((Activity) context);
						mAutoSuccessAdReady = false;
						autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Success);
						startAutoLoadTimer((Activity) context);
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing setRewardedSuccessAdVars:" + e.toString());
				}
			}
			else if (command.equals("setRewardedHelperAdVars"))
			{
				// record rewarded ad unit variables for the given network
				try
				{
					// Helper twin of setRewardedSuccessAdVars, with the same storing and reload
					// order.
					final String strNetwork = intent.getStringExtra("network");
					final String strVars = intent.getStringExtra("vars");

					mHelperNetworkVars.put(strNetwork, new JSONObject(strVars));

					if (mAutoLoadHelperAds)
					{
						Log.d(TAG, "reload helper ad following vars change");
						stopAutoLoadTimer((Activity) context);
						mAutoHelperAdReady = false;
						autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Helper);
						startAutoLoadTimer((Activity) context);
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing setRewardedHelperAdVars:" + e.toString());
				}
			}
			else if (command.equals("setRewardedNeutralAdVars"))
			{
				// record rewarded ad unit variables for the given network
				try
				{
					// Neutral twin of setRewardedSuccessAdVars, with the same storing and reload
					// order.
					final String strNetwork = intent.getStringExtra("network");
					final String strVars = intent.getStringExtra("vars");

					mNeutralNetworkVars.put(strNetwork, new JSONObject(strVars));

					if (mAutoLoadNeutralAds)
					{
						Log.d(TAG, "reload neutral ad following vars change");
						stopAutoLoadTimer((Activity) context);
						mAutoNeutralAdReady = false;
						autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Neutral);
						startAutoLoadTimer((Activity) context);
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing setRewardedNeutralAdVars:" + e.toString());
				}
			}
			else if (command.equals("loadRewardedSuccessAd"))
			{
				// load a rewarded success ad
				if (mAutoLoadSuccessAds == false)
				{
					// Manual loads run only outside auto mode; in auto mode the command is dropped
					// silently. When ads are suspended the game is told the ad is unavailable
					// instead of the load being attempted.
					if (areAdsSuspended(context))
					{
						// The reported filters are the configured filter names, or "default" alone
						// when none exist, so every button bound to this channel can be disabled.
						Log.i(TAG,"ads suspended, don't load success ad");

						// fake a response so that the success ad is disabled for all filters
						onSuccessRewardedAdUnavailableForAllFilters(context);
					}
					else
					{
						// reset the ad status for the current session
						Activity activity = null;
						// Clearing these lets the coming ready or unavailable callbacks broadcast
						// again for each filter.
						mSuccessRewardedAdReady.clear();
						mSuccessRewardedAdUnavailable.clear();

						try
						{
							activity = (Activity) context;
							// Extras: "achievement" and "reward" texts, and "use_game_gui"
							// (default false) for whether the game draws the prompt itself.
							RewardNetworkManager.getInstance(activity).loadSuccessAd(activity, intent.getStringExtra("achievement"), intent.getStringExtra("reward"), intent.getBooleanExtra("use_game_gui", false));
						}
						catch (Exception e)
						{
							Log.d(TAG, "exception executing loadRewardedSuccessAd:" + e.toString());
						}
					}
				}
			}
			else if (command.equals("showRewardedSuccessAd"))
			{
				// show a rewarded success ad
				String strFilter = null;
				try
				{
					// getStringExtra returns null for a missing extra; the try only guards against
					// a broken intent. A null filter becomes "default".
					strFilter = intent.getStringExtra("filter");
				}
				catch (Exception e)
				{
				}
				
				if (strFilter == null)
				{
					strFilter = "default";
				}

				// A suspended show is answered with a failure for the requested filter, so the
				// game never waits for an ad that won't come.
				if (areAdsSuspended(context))
				{
					Log.i(TAG,"ads suspended, don't show success ad");

					// fake a response so that the success ad is disabled
					onSuccessRewardedAdFailed(context, strFilter);
				}
				else
				{
					// reset the ad status for the current session
					Activity activity = null;
					// Clearing the dismissed, failed and granted maps lets this show's outcome
					// callbacks broadcast once each per filter.
					mSuccessRewardedAdDismissed.clear();
					mSuccessRewardedAdFailed.clear();
					mSuccessRewardGranted.clear();

					try
					{
						activity = (Activity) context;
						RewardNetworkManager.getInstance(activity).showSuccessAd(activity, intent.getStringExtra("tag"), strFilter);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception executing showRewardedSuccessAd:" + e.toString());
					}
				}
			}
			else if (command.equals("loadRewardedHelperAd"))
			{
				// load a rewarded helper ad
				if (mAutoLoadHelperAds == false)
				{
					// Helper twin of loadRewardedSuccessAd: ignored in auto mode, answered with
					// unavailable for all filters while suspended.
					if (areAdsSuspended(context))
					{
						Log.i(TAG,"ads suspended, don't load helper ad");

						// fake a response so that the helper ad is disabled for all filters
						onHelperRewardedAdUnavailableForAllFilters(context);
					}
					else
					{
						// reset the ad status for the current session
						Activity activity = null;
						mHelperRewardedAdReady.clear();
						mHelperRewardedAdUnavailable.clear();

						try
						{
							activity = (Activity) context;
							// Extras "caption", "enticement", "reward" and "button" give the
							// helper texts; "use_game_gui" defaults to false.
							RewardNetworkManager.getInstance(activity).loadHelperAd(activity, intent.getStringExtra("caption"), intent.getStringExtra("enticement"), intent.getStringExtra("reward"), intent.getStringExtra("button"), intent.getBooleanExtra("use_game_gui", false));
						}
						catch (Exception e)
						{
							Log.d(TAG, "exception executing loadRewardedHelperAd:" + e.toString());
						}
					}
				}
			}
			else if (command.equals("showRewardedHelperAd"))
			{
				// show a rewarded helper ad
				String strFilter = null;
				try
				{
					// Missing filter falls back to "default", as for success ads.
					strFilter = intent.getStringExtra("filter");
				}
				catch (Exception e)
				{
				}
				
				if (strFilter == null)
				{
					strFilter = "default";
				}
				
				// Suspended helper shows fail at once for the requested filter.
				if (areAdsSuspended(context))
				{
					Log.i(TAG,"ads suspended, don't show helper ad");

					// fake a response so that the helper ad is disabled
					onHelperRewardedAdFailed(context, strFilter);
				}
				else
				{
					// reset the ad status for the current session
					Activity activity = null;
					// Helper outcome maps are cleared so this show reports each outcome once per
					// filter.
					mHelperRewardedAdDismissed.clear();
					mHelperRewardedAdFailed.clear();
					mHelperRewardGranted.clear();

					try
					{
						activity = (Activity) context;
						RewardNetworkManager.getInstance(activity).showHelperAd(activity, intent.getStringExtra("tag"), strFilter);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception executing showRewardedHelperAd:" + e.toString());
					}
				}
			}
			else if (command.equals("loadRewardedNeutralAd"))
			{
				// load a rewarded neutral ad
				if (mAutoLoadNeutralAds == false)
				{
					// Neutral twin of loadRewardedSuccessAd: ignored in auto mode, answered with
					// unavailable for all filters while suspended.
					if (areAdsSuspended(context))
					{
						Log.i(TAG,"ads suspended, don't load neutral ad");

						// fake a response so that the neutral ad is disabled for all filters
						onNeutralRewardedAdUnavailableForAllFilters(context);
					}
					else
					{
						// reset the ad status for the current session
						Activity activity = null;
						mNeutralRewardedAdReady.clear();
						mNeutralRewardedAdUnavailable.clear();

						try
						{
							activity = (Activity) context;
							String strCaption = intent.getStringExtra("caption");
							String strBody = intent.getStringExtra("body");
							// The game GUI flag defaults to true here, and is forced true when
							// both caption and body are null, since there are no texts to build a
							// prompt from. setNeutralAdsAutoMode applies the same rule.
							RewardNetworkManager.getInstance(activity).loadNeutralAd(activity, strCaption, strBody, intent.getBooleanExtra("use_game_gui", true) || (strCaption == null && strBody == null));
						}
						catch (Exception e)
						{
							Log.d(TAG, "exception executing loadRewardedNeutralAd:" + e.toString());
						}
					}
				}
			}
			else if (command.equals("showRewardedNeutralAd"))
			{
				// show a rewarded neutral ad
				String strFilter = null;
				try
				{
					// Missing filter falls back to "default".
					strFilter = intent.getStringExtra("filter");
				}
				catch (Exception e)
				{
				}
				
				if (strFilter == null)
				{
					strFilter = "default";
				}
				
				// Suspended neutral shows fail at once for the requested filter.
				if (areAdsSuspended(context))
				{
					Log.i(TAG,"ads suspended, don't show neutral ad");

					// fake a response so that the neutral ad is disabled
					onNeutralRewardedAdFailed(context, strFilter);
				}
				else
				{
					// reset the ad status for the current session
					Activity activity = null;
					// Neutral outcome maps are cleared so this show reports each outcome once per
					// filter.
					mNeutralRewardedAdDismissed.clear();
					mNeutralRewardedAdFailed.clear();
					mNeutralRewardGranted.clear();

					try
					{
						activity = (Activity) context;
						RewardNetworkManager.getInstance(activity).showNeutralAd(activity, intent.getStringExtra("tag"), strFilter);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception executing showRewardedNeutralAd:" + e.toString());
					}
				}
			}
			else if (command.equals("filterSuccessAdByType"))
			{
				// filter rewarded success ads by ad network type
				try
				{
					// A null "name" means the "default" filter. A null "type" removes the filter;
					// a new type sets it. Example: setting filter "bonus" to the same type twice
					// changes nothing the second time and causes no reload.
					String strName = intent.getStringExtra("name");
					final String strType = intent.getStringExtra("type");
					
					if (strName == null)
					{
						strName = "default";
					}

					String strPrevType = mSuccessNetworkFilters.get(strName);
					if (strType == null)
					{
						// Filters are only ever stored with a non-null type, so this test holds
						// whenever type is null. A removal therefore always reloads in auto mode,
						// even for a name that was never set.
						if (strPrevType != null || mSuccessNetworkFilters.containsKey(strName) == false)
						{
							Log.d(TAG, "unset success ads filter '" + strName + "'");
							mSuccessNetworkFilters.remove(strName);
							if (mAutoLoadSuccessAds)
							{
								Log.d(TAG, "reload success ad following filter change");
								stopAutoLoadTimer((Activity) context);
								mAutoSuccessAdReady = false;
								autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Success);
								startAutoLoadTimer((Activity) context);
							}
						}
					}
					else if (strPrevType == null || strPrevType.equals(strType) == false)
					{
						Log.d(TAG, "set success ads filter '" + strName + "': " + strType);
						mSuccessNetworkFilters.put(strName, strType);
						if (mAutoLoadSuccessAds)
						{
							Log.d(TAG, "reload success ad following filter change");
							stopAutoLoadTimer((Activity) context);
							mAutoSuccessAdReady = false;
							autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Success);
							startAutoLoadTimer((Activity) context);
						}
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing filterSuccessAdByType:" + e.toString());
				}
			}
			else if (command.equals("filterHelperAdByType"))
			{
				// filter rewarded helper ads by ad network type
				try
				{
					// Helper filter twin, with the same "default" name, removal and change rules.
					String strName = intent.getStringExtra("name");
					final String strType = intent.getStringExtra("type");
					
					if (strName == null)
					{
						strName = "default";
					}

					String strPrevType = mHelperNetworkFilters.get(strName);
					if (strType == null)
					{
						if (strPrevType != null || mHelperNetworkFilters.containsKey(strName) == false)
						{
							Log.d(TAG, "unset helper ads filter '" + strName + "'");
							mHelperNetworkFilters.remove(strName);
							if (mAutoLoadHelperAds)
							{
								Log.d(TAG, "reload helper ad following filter change");
								stopAutoLoadTimer((Activity) context);
								mAutoHelperAdReady = false;
								autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Helper);
								startAutoLoadTimer((Activity) context);
							}
						}
					}
					else if (strPrevType == null || strPrevType.equals(strType) == false)
					{
						Log.d(TAG, "set helper ads filter '" + strName + "': " + strType);
						mHelperNetworkFilters.put(strName, strType);
						if (mAutoLoadHelperAds)
						{
							Log.d(TAG, "reload helper ad following filter change");
							stopAutoLoadTimer((Activity) context);
							mAutoHelperAdReady = false;
							autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Helper);
							startAutoLoadTimer((Activity) context);
						}
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing filterHelperAdByType:" + e.toString());
				}
			}
			else if (command.equals("filterNeutralAdByType"))
			{
				// filter rewarded neutral ads by ad network type
				try
				{
					// Neutral filter twin, with the same "default" name, removal and change rules.
					String strName = intent.getStringExtra("name");
					final String strType = intent.getStringExtra("type");
					
					if (strName == null)
					{
						strName = "default";
					}

					String strPrevType = mNeutralNetworkFilters.get(strName);
					if (strType == null)
					{
						if (strPrevType != null || mNeutralNetworkFilters.containsKey(strName) == false)
						{
							Log.d(TAG, "unset neutral ads filter '" + strName + "'");
							mNeutralNetworkFilters.remove(strName);
							if (mAutoLoadNeutralAds)
							{
								Log.d(TAG, "reload neutral ad following filter change");
								stopAutoLoadTimer((Activity) context);
								mAutoNeutralAdReady = false;
								autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Neutral);
								startAutoLoadTimer((Activity) context);
							}
						}
					}
					else if (strPrevType == null || strPrevType.equals(strType) == false)
					{
						Log.d(TAG, "set neutral ads filter '" + strName + "': " + strType);
						mNeutralNetworkFilters.put(strName, strType);
						if (mAutoLoadNeutralAds)
						{
							Log.d(TAG, "reload neutral ad following filter change");
							stopAutoLoadTimer((Activity) context);
							mAutoNeutralAdReady = false;
							autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Neutral);
							startAutoLoadTimer((Activity) context);
						}
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing filterNeutralAdByType:" + e.toString());
				}
			}
			else if (command.equals("suspendAdsForHours"))
			{
				// suspend or resume ads
				try
				{
					Activity activity = (Activity) context;
					// A missing "hours" extra reads as 0, which resumes ads. -1 suspends them
					// permanently, and any positive count suspends for that many hours.
					final int nHours = intent.getIntExtra("hours", 0);
					Log.d(TAG, "request to suspend ads for: " + nHours + " hours");

					suspendAdsForHours(activity, nHours);
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing suspendAdsForHours:" + e.toString());
				}
			}
			else if (command.equals("enableLocalNotification"))
			{
				try
				{
					// Only stores the settings; onPause arms the alarm when the game goes to the
					// background, and onResume disarms it.
					mLocalNotificationTitle = intent.getStringExtra("title");
					mLocalNotificationMessage = intent.getStringExtra("message");
					mLocalNotificationDelay = intent.getIntExtra("delay", 86400);
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing enableLocalNotification:" + e.toString());
				}
			}
			else if (command.equals("disableLocalNotification"))
			{
				try
				{
					// Disarming first cancels an alarm armed by an earlier pause. Clearing the
					// message then stops onPause from arming a new one.
					disarmLocalNotification(context);

					mLocalNotificationTitle = null;
					mLocalNotificationMessage = null;
					mLocalNotificationDelay = 0;
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing disableLocalNotification:" + e.toString());
				}
			}
			else if (command.equals("setPushNotificationsChannel"))
			{
				try
				{
					// setPushChannel ignores this once a channel has been set, including by
					// onCreate from the manifest.
					String channel = intent.getStringExtra("channel");
					setPushChannel(context, channel);
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing enableLocalNotification:" + e.toString());
				}
			}
			else if (command.equals("enablePushNotifications"))
			{
				try
				{
					// Acts only on the off-to-on change. Also marks opt-in as checked so a later
					// setPushChannel won't run the old-system upgrade lookup. Registration happens
					// only for a "googleplay" or unset market.
					SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
					
					if (prefs.getBoolean("adsorb_optin_pushnotif", false) == false)
					{
						prefs.edit().putBoolean("adsorb_optin_pushnotif", true).commit();
						prefs.edit().putBoolean("adsorb_optin_checked", true).commit();

						String strMarket = null;
						try
						{
							ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
							if (app.metaData != null)
							{
								strMarket = app.metaData.getString("fgl.market");
							}
						}
						catch (Exception e)
						{
						}
					
						if (strMarket == null || strMarket.equalsIgnoreCase("googleplay"))
						{
							Log.d(TAG, "opt into push notifications");
							FGLPushClientRegister.register(context, GCM_PUSH_PROJECT_ID);           
						}
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing enablePushNotifications:" + e.toString());
				}
			}
			else if (command.equals("disablePushNotifications"))
			{
				try
				{
					// Mirror of enablePushNotifications: acts only on the on-to-off change and
					// unregisters for a "googleplay" or unset market.
					SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
					
					if (prefs.getBoolean("adsorb_optin_pushnotif", false))
					{
						prefs.edit().putBoolean("adsorb_optin_pushnotif", false).commit();
						prefs.edit().putBoolean("adsorb_optin_checked", true).commit();

						String strMarket = null;
						try
						{
							ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
							if (app.metaData != null)
							{
								strMarket = app.metaData.getString("fgl.market");
							}
						}
						catch (Exception e)
						{
						}
					
						if (strMarket == null || strMarket.equalsIgnoreCase("googleplay"))
						{
							Log.d(TAG, "opt into push notifications");
							FGLPushClientRegister.unregister(context, GCM_PUSH_PROJECT_ID);           
						}
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing enablePushNotifications:" + e.toString());
				}
			}
			else if (command.equals("enterGameScreen"))
			{
				try
				{
					// The push signup view belongs to the main menu. Entering it with
					// "allow_overlays" shows the view, or queues it while an interstitial is in
					// progress; entering any other screen removes it.
					mCurrentPlacement = intent.getStringExtra("name");
					mPlacementOverlaysAllowed = intent.getBooleanExtra("allow_overlays", false);
					Log.d(TAG, "enter game screen - current placement: " + mCurrentPlacement);
					if (mCurrentPlacement != null && mCurrentPlacement.equals("main_menu") && mPlacementOverlaysAllowed)
					{
						try
						{
							// Both flags false means showAd started an ad and no result has
							// arrived yet.
							if (mInterstitialAdDismissed == false && mInterstitialAdFailed == false)
							{
								mPushSignupQueued = true;
								Log.d(TAG, "interstitial ad in progress, queue signup view");
							}
							else
							{
								insertPushSignupView((Activity) context);
							}
						}
						catch (Exception e)
						{
							Log.d(TAG, "exception adding push signup view in enterGameScreen:" + e.toString());
						}
					}
					else if (mCurrentPlacement == null || mCurrentPlacement.equals("main_menu") == false)
					{
						// A null placement counts as leaving the main menu.
						if (mPushSignupView != null)
						{
							try
							{
								mPushSignupView.dismiss();
								removePushSignupView((Activity) context);
							}
							catch (Exception e)
							{
								Log.d(TAG, "exception removing push signup view in enterGameScreen:" + e.toString());
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing enterGameScreen:" + e.toString());
					// Returning here also skips the screen event below when placement handling
					// failed.
					return;
				}
				
				try
				{
					// Post to the AppEnvoy system 
					ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
					// The class check avoids touching CoreSDK when the library isn't packaged. A
					// missing meta-data bundle throws here and is ignored.
					if (appInfo.metaData.getBoolean("fgl.appenvoy.enabled",false) && AdsorbUtils.doesClassExist("com.mobileposse.client.sdk.core.CoreSDK"))
					{						
						CoreSDK.getInstance().saveEvent(context, "ScreenOpened", mCurrentPlacement);
					}
				}
				catch (Exception e)
				{
				}
			}
			else if (command.equals("leaveGameScreen"))
			{
				try
				{
					Log.d(TAG, "leave game screen - current placement: " + mCurrentPlacement);
					// Leaving any screen removes the signup view.
					if (mPushSignupView != null)
					{
						try
						{
							mPushSignupView.dismiss();
							removePushSignupView((Activity) context);
						}
						catch (Exception e)
						{
							Log.d(TAG, "exception removing push signup view in leaveGameScreen:" + e.toString());
						}
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing enterGameScreen:" + e.toString());
				}
			}
			else if (command.equals("reportGameEvent"))
			{
				// report a game event
				try
				{
					String eventName = intent.getStringExtra("name");
					Log.d(TAG, "report game event: "  + eventName);
					// The same "name" goes to Google Analytics as a screen view and to the SDK's
					// own event log under the current placement.
					GoogleAnalyticsManager.getInstance().reportScreenView(intent.getStringExtra("name"));
					AdsorbEvent.logImpression(mCurrentPlacement, "game_event",eventName);
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing reportGameEvent:" + e.toString());
				}
			}
			else if (command.equals("showMultiplayerWall"))
			{
				// show the multiplayer wall
				try
				{
					Log.d(TAG, "show multiplayer wall");
					// These four commands need an Activity context except for the score value,
					// which defaults to 0 when the extra is missing.
					MultiplayerManager.showMultiplayerWall((Activity) context);
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing showMultiplayerWall:" + e.toString());
				}
			}
			else if (command.equals("updateMultiplayerScore"))
			{
				// report a multiplayer score update
				try
				{
					Log.d(TAG, "multiplayer score updated");
					MultiplayerManager.onScoreUpdated((Activity) context, intent.getIntExtra("score", 0));
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing updateMultiplayerScore:" + e.toString());
				}
			}
			else if (command.equals("completeMultiplayerGame"))
			{
				// report a completed multiplayer game
				try
				{
					Log.d(TAG, "multiplayer game completed");
					MultiplayerManager.onGameCompleted((Activity) context, intent.getIntExtra("score", 0));
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing completeMultiplayerGame:" + e.toString());
				}
			}
			else if (command.equals("cancelMultiplayerGame"))
			{
				// cancel the multiplayer game
				try
				{
					Log.d(TAG, "cancel multiplayer game");
					MultiplayerManager.onGameCanceled((Activity) context);
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing cancelMultiplayerGame:" + e.toString());
				}
			}
			else if (command.equals("setSuccessAdsAutoMode"))
			{
				try
				{
					Log.d(TAG, "setSuccessAdsAutoMode");
					// Auto-mode setters only record settings and turn the flag on. Nothing loads
					// until rewardedAdSetupComplete, a two-minute timer tick after onResume, or a
					// callback reload.
					mAutoSuccessAchievement = intent.getStringExtra("success_achievement");
					mAutoSuccessReward = intent.getStringExtra("success_reward");
					mAutoSuccessGameGUI = intent.getBooleanExtra("use_game_gui", false);
					mAutoLoadSuccessAds = true;
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing setSuccessAdsAutoMode:" + e.toString());
				}
			}
			else if (command.equals("setHelperAdsAutoMode"))
			{
				try
				{
					Log.d(TAG, "setHelperAdsAutoMode");
					// Helper auto settings; the GUI flag defaults to false.
					mAutoHelperCaption = intent.getStringExtra("helper_caption");
					mAutoHelperEnticement = intent.getStringExtra("helper_enticement");
					mAutoHelperReward = intent.getStringExtra("helper_reward");
					mAutoHelperButton = intent.getStringExtra("helper_button");
					mAutoHelperGameGUI = intent.getBooleanExtra("use_game_gui", false);
					mAutoLoadHelperAds = true;
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing setHelperAdsAutoMode:" + e.toString());
				}
			}
			else if (command.equals("setNeutralAdsAutoMode"))
			{
				try
				{
					Log.d(TAG, "setNeutralAdsAutoMode");
					mAutoNeutralCaption = intent.getStringExtra("neutral_caption");
					mAutoNeutralBody = intent.getStringExtra("neutral_body");
					mAutoNeutralGameGUI = intent.getBooleanExtra("use_game_gui", false);
					// No caption and no body means the game must draw the prompt, matching the
					// manual neutral load.
					if (mAutoNeutralCaption == null && mAutoNeutralBody == null)
					{
						mAutoNeutralGameGUI = true;
					}
					mAutoLoadNeutralAds = true;
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing setNeutralAdsAutoMode:" + e.toString());
				}
			}
			else if (command.equals("rewardedAdSetupComplete"))
			{
				try
				{
					Log.d(TAG, "rewardedAdSetupComplete");
					// Triggers an immediate load for every channel in auto mode that has no ready
					// ad, then re-arms the periodic timer.
					stopAutoLoadTimer((Activity) context);
					autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Any);
					startAutoLoadTimer((Activity) context);
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing rewardedAdSetupComplete:" + e.toString());
				}
			}
			else if (command.equals("reportAchievement"))
			{
				// report an achievement
				try
				{
					// Passes the "name" extra straight to AchievementManager.
					AchievementManager.reportAchievement(intent.getStringExtra("name"));
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing reportAchievement:" + e.toString());
				}
			}
			else if (command.equals("promptIncentive"))
			{
				// prompt an incentive
				try
				{
					// Needs an Activity context; "name" and "text" are passed unchanged.
					IncentiveManager.promptIncentive((Activity) context, intent.getStringExtra("name"), intent.getStringExtra("text"));
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing promptIncentive:" + e.toString());
				}
			}
			else if (command.equals("reportPurchase"))
			{
				try
				{
					// A missing "price" extra is reported as 0.0.
					PurchaseManager.reportPurchase(context, intent.getStringExtra("product"), intent.getDoubleExtra("price", 0.0));
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing reportPurchase:" + e.toString());
				}
			}
			else if (command.equals("reportAttribution"))
			{
				// report attribution information
				try
				{
					String key = intent.getStringExtra("key");
					String value = intent.getStringExtra("value");
					
					// Each key is reported at most once per process. The map lives only in memory,
					// so a restarted process reports the keys again.
					if (mAttributionMap.containsKey(key) == false)
					{
						mAttributionMap.put(key, value);
						Log.d(TAG, "report attribution: key '" + key + "' value '" + value + "'");
													
						AdsorbEvent.logImpression("attribution", value, key, null, null);
					}
					else
					{
						Log.d(TAG, "attribution already reported for key '" + key + "' value '" + value + "'");
					}
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing reportAttribution:" + e.toString());
				}
			}
			else if (command.equals("showAdOverlay"))
			{
				try
				{
					// Missing corner coordinates default to 0 and the duration to 100;
					// CrossPromoClient decides how they are used.
					CrossPromoClient.getInstance().showAdOverlay(intent.getFloatExtra("x1", 0.0f), intent.getFloatExtra("y1", 0.0f), intent.getFloatExtra("x2", 0.0f), intent.getFloatExtra("y2", 0.0f), intent.getIntExtra("duration", 100), intent.getBooleanExtra("debug", false));
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing showAdOverlay:" + e.toString());
				}
			}
			else if (command.equals("advanceAdOverlay"))
			{
				try
				{
					CrossPromoClient.getInstance().advanceAdOverlay();
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing advanceAdOverlay:" + e.toString());
				}
			}
			else if (command.equals("hideAdOverlay"))
			{
				try
				{
					CrossPromoClient.getInstance().hideAdOverlay(intent.getIntExtra("duration", 100));
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception executing hideAdOverlay:" + e.toString());
				}
			}
			else
			{
				Log.d(TAG, "Unknown command: " + command);
			}
		}
	}
	
	/**
	 * Called when the rewarded network list changes. Only auto mode reloads here, and only
	 * channels without a ready ad, because autoLoadRewardedAds checks each ready flag.
	 */
	public static void onRewardedAdNetworksUpdated(Context context)
	{
	    if (mAutoLoadSuccessAds || mAutoLoadHelperAds || mAutoLoadNeutralAds)
	    {
	    	Log.i(TAG,"rewarded ad networks list updated, reload ads");
	        
			stopAutoLoadTimer((Activity) context);
			autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Any);
			startAutoLoadTimer((Activity) context);
	    }
	}
	 
	/**
	 * A suspended request is answered with onInterstitialAdFailed, which also shows any queued
	 * signup view, so the game's waiting flow completes.
	 */
	public static void showInterstitialAd(Context context)
	{
		if (areAdsSuspended(context))
		{
			Log.i(TAG,"ads suspended, don't show interstitial ad");
			onInterstitialAdFailed(context);
			return;
		}
		
		Log.i(TAG,"Show interstitial ad");

		// reset the ad index and force showing an ad
		CommandShowAdHandler.resetAdIndex();
		// Resetting the index and fallback before a forced show makes each explicit request start
		// a fresh pass through the handler's network order.
		CommandShowAdHandler.createNewFallback();
		CommandShowAdHandler.handleShowCommand(context, true);

		return;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public static void showMoreGames(Context context)
	{
		// Online, a web dialog is shown; offline, a notice. Both end with onShowMoreGamesDismissed
		// when the user closes them, so the game can resume.
		if (AdsorbUtils.hasInternetConnectivity(context))
		{
			String strMarket = null;
			try
			{
				ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (app.metaData != null)
				{
					strMarket = app.metaData.getString("fgl.market");
				}
			}
			catch (Exception e)
			{
			}
			
			// An unset market defaults to "googleplay" in the page URL.
			if (strMarket == null)
			{
				strMarket = "googleplay";
			}

			try
			{
				// The spinner shows until the first page finishes loading, then for one more
				// second.
				final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Loading...", true);

				String packageName = context.getPackageName();
				String url = "https://portal.example/v/2/" + strMarket + "/" + packageName;

				AlertDialog.Builder moreGamesBuilder = new AlertDialog.Builder(context);
				WebView moreGamesWebView = new WebView(context);

				Log.d(TAG, "Show more games browser at url: " + url);

				// JavaScript is turned on for the hosted page; wide view port and overview mode
				// fit it to the dialog width.
				moreGamesWebView.getSettings().setJavaScriptEnabled(true);
				moreGamesWebView.getSettings().setUseWideViewPort(true);
				moreGamesWebView.getSettings().setBuiltInZoomControls(true);
				moreGamesWebView.getSettings().setLoadWithOverviewMode(true); 
				moreGamesWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

				moreGamesBuilder.setView(moreGamesWebView);

				final ImpressionTracker impressionTracker = AdsorbEvent.logImpression(mCurrentPlacement, "more_games");

				moreGamesBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg0) 
					{
						Log.d(TAG, "Dismiss more games browser");

						AdsorbEvent.logEvent(impressionTracker, "moregames_close");
						onShowMoreGamesDismissed(context);
					}
				});

				final AlertDialog moreGamesDialog = moreGamesBuilder.create();
				moreGamesDialog.setCanceledOnTouchOutside(false);
				moreGamesWebView.setWebChromeClient(new WebChromeClient());

				moreGamesWebView.setWebViewClient(new WebViewClient()
				{
					public void onPageFinished(WebView view, String url)
					{
						if (progressDialog != null && progressDialog.isShowing()) 
						{
							// The one-second wait runs on a plain thread so the UI thread isn't
							// blocked.
							Thread t = new Thread()
							{
								@Override
								public void run()
								{
									try
									{
										Thread.sleep(1000L);
									}
									catch (InterruptedException e)
									{
									}
									progressDialog.dismiss();
								}
							};
							t.start();

						}
					}
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						if (url.startsWith("wrapper://"))
						{
							if (url.equals("wrapper://close/"))
							{
								moreGamesDialog.dismiss();
								Log.d(TAG, "Close more games browser from url handler");
								AdsorbEvent.logEvent(impressionTracker, "moregames_close");
								onShowMoreGamesDismissed(context);
							}
						}
						else
						{
							String strGoogleStorePrefix = "https://play.google.com/store/apps/details?id=";
							if (url.startsWith(strGoogleStorePrefix))
							{
								String s = "market://details?id=" + url.substring(strGoogleStorePrefix.length());
								AdsorbEvent.logEvent(impressionTracker, "moregames_click", s);
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
								// NEW_TASK lets the store open even when the context isn't an
								// Activity.
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(i);
							}
							else
							{
								view.loadUrl(url);
							}
						}

						return true;
					}
				});

				// The size is applied after show(), so it replaces the window layout the dialog
				// uses when it appears.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				moreGamesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				moreGamesDialog.show();
				moreGamesDialog.getWindow().setAttributes(lp);

				moreGamesWebView.loadUrl(url);
			}
			catch (Exception e)
			{
				Log.d(TAG, "exception showing more games browser: " + e.toString());
			}
		}
		else
		{
			// Offline notice; both its button and the back key report the dialog as dismissed.
			AlertDialog.Builder alertbox = new AlertDialog.Builder(context);

			Log.d(TAG, "Show more games browser - no Internet connection");

			alertbox.setTitle("No Internet connection");
			alertbox.setMessage("You need to be connected to the Internet to use this feature.");

			alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface arg0, int arg1) 
				{
					onShowMoreGamesDismissed(context);
				}
			});

			alertbox.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface arg0) 
				{
					onShowMoreGamesDismissed(context);
				}
			});

			AlertDialog alertDialog = alertbox.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}

		return;
	}
	
	// Newsletter sign-up method.
	public static void subscribeToNewsletter(Context context)
	{
		// The address comes from "fgl.newsletter_email". If the meta-data bundle exists but lacks
		// the key, getString gives null and the fallback address is used. If the lookup itself
		// throws, the package name, set first, stays as the address.
		String strEmail = null;
		try
		{
			strEmail = context.getPackageName();
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			if (app.metaData != null)
			{
				strEmail = app.metaData.getString("fgl.newsletter_email");
			}
		}
		catch (Exception e)
		{
		}
		
		if (strEmail == null || strEmail.length() <= 0)
		{
			strEmail = "newsletter@mailing.example";
		}
			
		String strAppName = "";
		try
		{
			// A label resource id of 0 makes getString throw, and the subject then has no app name
			// suffix.
			int nAppNameStringId = context.getApplicationInfo().labelRes;
			strAppName = " From - " + context.getString(nAppNameStringId);
		}
		catch (Exception e)
		{
		}
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
		String emailSubject = "Newsletter Sign Up" + strAppName;
		String emailBody = "With this Android newsletter, you'll be first to learn about our new games and will be able to take advantage of special promotions available exclusively for subscribers!<br><br>You can unsubscribe at any time through a link in every email.<br><br>By sending this email, you agree to receive our Hidden Object newsletter.<br><br>We respect your privacy, and will never share your information.  Read our Privacy Policy:<br><a href=https://www.publisher.example/privacypolicy.php>https://www.publisher.example/privacypolicy.php</a>";

		// ACTION_SENDTO with a mailto URI targets email apps. Html.fromHtml turns the HTML body
		// into styled text for the EXTRA_TEXT extra.
		emailIntent.setType("text/rfc822");
		emailIntent.setData(Uri.parse("mailto:"+strEmail));
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strEmail);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody));

		// allow launching the activity from a non-activity context
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			// The impression is logged only if an email app was started.
			context.startActivity(emailIntent);

			AdsorbEvent.logImpression(mCurrentPlacement, "newsletter");
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception starting email activity: " + e.toString());
		}
	}
	
	public static String getCurrentPlacement()
	{
		return(mCurrentPlacement);
	}

	/**
	 * Null is stored as "default", so placements set here are never null.
	 */
	public static void setCurrentPlacement(String placement)
	{
		if (placement != null)
		{
			mCurrentPlacement = placement;
		}
		else
		{
			mCurrentPlacement = "default";
		}
	}
	
	// open the games page in a browser
	public static void showActuallyFreeGames(Context context)
	{
		// The package name becomes the campaign value of the URL. startActivity is not guarded
		// here, so a device with no browser throws to the caller.
		String strPackageName = "";
		try
		{
			strPackageName = context.getPackageName();
		}
		catch (Exception e)
		{
		}

		AdsorbEvent.logImpression(mCurrentPlacement, "actually_free_games");

		String url = "http://www.catalog.example/?utm_source=game&utm_medium=menuButton&utm_campaign=" + strPackageName;

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	/**
	 * Stores the suspension end in "adsorb_suspendads_until" as seconds since the epoch, with -1
	 * for permanent. 0 and negative counts other than -1 resume ads. Example: 24 hours at a
	 * current time of 1,000,000 stores 1,086,400.
	 */
	public static void suspendAdsForHours(Context context, int nHours)
	{
		if (nHours > 0 || nHours == -1)
		{
			long nCurrentTime = System.currentTimeMillis() / 1000;
			
			try
			{
				long nSuspendUntil = nCurrentTime;
				if (nHours != -1)
				{
					// The long factors keep the multiplication in long arithmetic.
					nSuspendUntil += nHours * 60L * 60L;
				}
				else
				{
					nSuspendUntil = -1;
				}
				
				SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
				prefs.edit().putLong("adsorb_suspendads_until", nSuspendUntil).commit();

				AdsorbEvent.logImpression(mCurrentPlacement, "suspend_ads");
				
				if (nHours == -1)
				{
					Log.d(TAG, "suspended ads permanently (premium)");
				}
				else
				{
					Log.d(TAG, "suspended ads for " + nHours + " hours");
				}
			}
			catch (Exception e)
			{
				Log.d(TAG, "exception in suspendAdsForHours: " + e.toString());
			}
		}
		else
		{
			try
			{
				SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
				// The resume event is logged only when a suspension was actually stored.
				if (prefs.getLong("adsorb_suspendads_until", 0) != 0)
				{
					prefs.edit().putLong("adsorb_suspendads_until", 0).commit();

					AdsorbEvent.logImpression(mCurrentPlacement, "resume_ads");
					Log.d(TAG, "resumed ads");
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Also clears an expired suspension, logging "resume_ads", as a side effect. Example: stored
	 * 1,086,400 with current time 1,090,000 clears the value and returns false; with current time
	 * 1,050,000 it returns true.
	 */
	public static boolean areAdsSuspended(Context context)
	{
		// the premium profile always has ads suspended
		boolean bRet = true;
		
		String strProfile = getProfile(context);
		if (!strProfile.equals("premium"))
		{
			bRet = false;
			try
			{
				SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
			
				long nSuspendUntil = prefs.getLong("adsorb_suspendads_until", 0);
				if (nSuspendUntil != 0)
				{
					long nCurrentTime = System.currentTimeMillis() / 1000;

					if (nCurrentTime < nSuspendUntil || nSuspendUntil == -1)
					{
						bRet = true;
					}
					else
					{
						prefs.edit().putLong("adsorb_suspendads_until", 0).commit();

						AdsorbEvent.logImpression(mCurrentPlacement, "resume_ads");
						Log.d(TAG, "resumed ads");
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		return(bRet);
	}
	
	/**
	 * Reads the manifest once and caches the result. A read failure or missing key caches "" for
	 * the rest of the process.
	 */
	public static String getProfile(Context context)
	{
		if (mProfile == null)
		{
			try
			{
				ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (app.metaData != null)
				{
					mProfile = app.metaData.getString("fgl.adsorb_profile");
				}
			}
			catch (Exception e)
			{
			}
			
			if (mProfile == null)
			{
				mProfile = "";
			}

			Log.d(TAG, "app profile is '" + mProfile + "'");
		}
		
		return(mProfile);
	}
	
	/**
	 * The view goes at the bottom unless "fgl.adsorb.afview_location" is "top", compared without
	 * case. The view is 100 pixels tall, fills the width, and fades in over one second on the UI
	 * thread.
	 */
	public static void insertActuallyFreeView(Activity activity)
	{
		final Activity finalActivity = activity;
		
		String afViewLocation = null;
		
		try
		{
			ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			if (app.metaData != null)
			{
				afViewLocation = app.metaData.getString("fgl.adsorb.afview_location");
			}
		}
		catch (Exception e)
		{
		}

		if (afViewLocation == null)
		{
			afViewLocation = "bottom";
		}

		final String finalAfViewLocation = afViewLocation;
		
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{				
				Log.d(TAG,"insert actually free games view at: " + finalAfViewLocation);
				int gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				if (finalAfViewLocation.equalsIgnoreCase("top"))
				{
					gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				}
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100, gravity);
				mActuallyFreeView = new ActuallyFreeView(finalActivity);

				// Add the transition.
				AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
				alphaAnim.setDuration(1000);
				alphaAnim.setInterpolator(new LinearInterpolator());
				alphaAnim.setFillAfter(true);

				finalActivity.addContentView(mActuallyFreeView, params);
				mActuallyFreeView.startAnimation(alphaAnim);

				Log.d(TAG,"inserted actually free games view");
			}
		});
	}

	/**
	 * Fades the view out over one second, then detaches it. Detaching is posted as a later
	 * UI-thread message instead of being done inside the animation callback.
	 */
	public static void removeActuallyFreeView(Activity activity)
	{
		if (mActuallyFreeView != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
					alphaAnim.setDuration(1000);
					alphaAnim.setInterpolator(new LinearInterpolator());
					alphaAnim.setFillAfter(true);

					alphaAnim.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationStart(Animation animation){}
						public void onAnimationEnd(Animation animation)
						{
							Handler h = new Handler();
							h.post(new Runnable()
							{
								public void run()
								{
									try
									{
										// Rechecked here because another removal may already have
										// cleared the view.
										if (mActuallyFreeView != null)
										{
											Log.d(TAG,"remove actually free games view");
											ViewGroup parent = (ViewGroup) mActuallyFreeView.getParent();
											parent.removeView(mActuallyFreeView);
											mActuallyFreeView.finalize();
											Log.d(TAG,"removed actually free games view");

											mActuallyFreeView = null;
										}
									}
									catch (Exception e)
									{
									}
								}
							});
						}
						public void onAnimationRepeat(Animation animation){}
					});

					mActuallyFreeView.startAnimation(alphaAnim);
				}
			});
		}
	}

	/**
	 * The view is shown only when "fgl.adsorb.pushview_location" is set, the scale is above 0 and
	 * at most 1, the market is "googleplay" or unset, and no-reopen isn't active. With no location
	 * configured it never appears.
	 */
	public static void insertPushSignupView(Activity activity)
	{
		final Activity finalActivity = activity;
		
		String strMarket = null;
		String afViewLocation = null;
		float pushViewScale = 1.0f;
		
		try
		{
			ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			if (app.metaData != null)
			{
				strMarket = app.metaData.getString("fgl.market");
			}
		}
		catch (Exception e)
		{
		}
		
		try
		{
			ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			if (app.metaData != null)
			{
				afViewLocation = app.metaData.getString("fgl.adsorb.pushview_location");
			}
		}
		catch (Exception e)
		{
		}
		
		try
		{
			ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			if (app.metaData != null)
			{
				pushViewScale = app.metaData.getFloat("fgl.adsorb.pushview_scale", 1.0f);
			}
		}
		catch (Exception e)
		{
		}
		
		if (!(pushViewScale <= 0.0f) && !(pushViewScale > 1.0f) && (afViewLocation != null) && (strMarket == null || strMarket.equals("googleplay")) && (mPushSignupNoReopen == false))
		{
			// A fresh view starts as not dismissed by the user.
			userDismissedPushSignupView(false);
			
			final String finalAfViewLocation = afViewLocation;
			
			activity.runOnUiThread(new Runnable()
			{
				@SuppressLint("RtlHardcoded")
				public void run()
				{				
					// The null check under mSync stops a queued insert and a direct insert from
					// adding two views.
					synchronized(mSync)
					{
						if (mPushSignupView == null)
						{
							WindowManager.LayoutParams outerParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

							Log.d(TAG,"insert push notifications signup view at: " + finalAfViewLocation);
							RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							// Location names are compared without case. Any unknown value places
							// the view at the top left.
							if (finalAfViewLocation.equalsIgnoreCase("top_right"))
							{
								innerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
								innerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							}
							else if (finalAfViewLocation.equalsIgnoreCase("top_center"))
							{
								innerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
								innerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							}
							else if (finalAfViewLocation.equalsIgnoreCase("bottom_left"))
							{
								innerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
								innerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
							}
							else if (finalAfViewLocation.equalsIgnoreCase("bottom_right"))
							{
								innerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
								innerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
							}
							else if (finalAfViewLocation.equalsIgnoreCase("bottom_center"))
							{
								innerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
								innerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
							}
							else
							{
								innerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
								innerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							}

							mPushSignupRemoved = false;
							mPushSignupView = new PushSignupView(finalActivity);

							// Add the transition.
							AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
							alphaAnim.setDuration(1000);
							alphaAnim.setInterpolator(new LinearInterpolator());
							alphaAnim.setFillAfter(true);
							
							// The view is wrapped in a full-size RelativeLayout so the alignment
							// rules work inside the activity's content area.
							mPushRootView = new RelativeLayout(finalActivity);
							mPushRootView.addView(mPushSignupView, innerParams);
							finalActivity.addContentView(mPushRootView, outerParams);
							mPushSignupView.startAnimation(alphaAnim);

							Log.d(TAG,"inserted push notifications signup view");
						}
					}
				}
			});
		}
	}
	
	/**
	 * Call with true before removePushSignupView when the user closed the view. Removal uses this,
	 * with "fgl.adsorb.push_keepclosed", to decide whether the view may come back.
	 */
	public static void userDismissedPushSignupView(boolean bUserDismissed)
	{
		mPushDismissedByUser = bUserDismissed;
	}
	
	/**
	 * Always drops a queued insert, even if no view is showing. With keep-closed set and a user
	 * dismissal, the view won't reopen during this process. The view fades out over 200 ms, then
	 * its root is detached.
	 */
	public static void removePushSignupView(Activity activity)
	{
		mPushSignupQueued = false;

		if (mPushSignupView != null && mPushSignupRemoved == false)
		{
			mPushSignupRemoved = true;
			
			boolean bKeepClosed = false;
			try
			{
				ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (app.metaData != null)
				{
					bKeepClosed = app.metaData.getBoolean("fgl.adsorb.push_keepclosed", false);
				}
			}
			catch (Exception e)
			{
			}
			
			if (bKeepClosed && mPushDismissedByUser)
			{
				mPushSignupNoReopen = true;
			}
			userDismissedPushSignupView(false);
			
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
					alphaAnim.setDuration(200);
					alphaAnim.setInterpolator(new LinearInterpolator());
					alphaAnim.setFillAfter(true);

					alphaAnim.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationStart(Animation animation){}
						public void onAnimationEnd(Animation animation)
						{
							Handler h = new Handler();
							h.post(new Runnable()
							{
								public void run()
								{
									try
									{
										synchronized(mSync)
										{
											// Both references are checked because a second removal
											// may already have cleared them.
											if (mPushSignupView != null && mPushRootView != null)
											{
												Log.d(TAG,"remove push notifications signup view");
												ViewGroup parent = (ViewGroup) mPushRootView.getParent();
												parent.removeView(mPushRootView);
												mPushSignupView.finalize();
												Log.d(TAG,"removed push notifications signup view");

												mPushRootView = null;
												mPushSignupView = null;
											}
										}
									}
									catch (Exception e)
									{
									}
								}
							});
						}
						public void onAnimationRepeat(Animation animation){}
					});

					mPushSignupView.startAnimation(alphaAnim);
				}
			});
		}
	}

	/**
	 * Fills the content with an image view built from two drawables and two rectangles passed as
	 * given. Dismissing removes it. Clicking removes it and opens "fgl.wildtangent.store_url" when
	 * that key is set. A non-activity context fails the cast and is logged.
	 */
	private static void insertWildTangentView(Context context)
	{
		try
		{		
			final Activity activity = (Activity) context;

			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{					
					try
					{
						Log.d(TAG, "insert wildtangent view");
	
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	
						FGLImageView view = new FGLImageView(activity, R.drawable.wt_moregames_p, R.drawable.wt_moregames_l, new Rect(164, 956, 429, 995), new Rect(371, 523, 643, 564), new FGLImageView.FGLImageViewListener()
						{
							@Override
							public void onDismissed(FGLImageView view, Activity activity)
							{
								Log.d(TAG, "wildtangent view dismissed");
	
								removeWildTangentView(view, activity);
							}
							
							@Override
							public void onClicked(FGLImageView view, Activity activity)
							{
								Log.d(TAG, "wildtangent view clicked");
	
								removeWildTangentView(view, activity);
	
								String url = null;
								try
								{
									ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
									if (app.metaData != null)
									{
										url = app.metaData.getString("fgl.wildtangent.store_url");
									}
								}
								catch (Exception e)
								{
								}
								
								if (url != null)
								{
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(url));
									activity.startActivity(i);
								}
							}
						});

						// Add the transition.
						AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
						alphaAnim.setDuration(500);
						alphaAnim.setInterpolator(new LinearInterpolator());
						alphaAnim.setFillAfter(true);

						activity.addContentView(view, params);
						view.startAnimation(alphaAnim);

						Log.d(TAG, "inserted wildtangent view");
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception in insertWildTangentView: " + e.toString());
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception in insertWildTangentView: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Fades the view over 200 ms, then detaches it in a later UI-thread message.
	 */
	private static void removeWildTangentView(final FGLImageView view, Activity activity)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
					alphaAnim.setDuration(200);
					alphaAnim.setInterpolator(new LinearInterpolator());
					alphaAnim.setFillAfter(true);

					alphaAnim.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationStart(Animation animation){}
						public void onAnimationEnd(Animation animation)
						{
							Handler h = new Handler();
							h.post(new Runnable()
							{
								public void run()
								{
									try
									{
										synchronized(mSync)
										{
											if (view != null)
											{
												Log.d(TAG, "remove wildtangent view");
												ViewGroup parent = (ViewGroup) view.getParent();
												parent.removeView(view);
												view.finalize();
												Log.d(TAG, "removed wildtangent view");
											}
										}
									}
									catch (Exception e)
									{
										Log.d(TAG, "exception in removeWildTangentView: " + e.toString());
										e.printStackTrace();
									}
								}
							});
						}
						public void onAnimationRepeat(Animation animation){}
					});

					view.startAnimation(alphaAnim);
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception in removeWildTangentView: " + e.toString());
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Applies server settings. The rating frequency must be 0 or more. The suspension time is
	 * seconds, rounded up to whole hours and at least 1. Example: 90000 gives (90000+3599)/3600 =
	 * 25 hours for success and 25/12 = 2 for neutral; 3600 gives 1 and 0, raised to 1.
	 */
	public static void setServerConfig(JSONObject config)
	{
		Log.d(TAG,"setServerConfig");
		
		if (config.has("ratingPleaFrequency"))
		{
			try
			{
				int value = config.getInt("ratingPleaFrequency");
				if (value >= 0)
				{
					mConfiguredRatingPleaFrequency = value;
					Log.d(TAG,"configured rating plea frequency to " + value);
				}
			}
			catch (Exception e)
			{
			}
		}

		if (config.has("rewardedAdSuspensionTime"))
		{
			try
			{
				// A non-integer value throws inside the try and leaves the current hours
				// unchanged.
				int value = config.getInt("rewardedAdSuspensionTime");
				if (value >= 0)
				{
					mConfiguredAdSuspensionHoursSuccess = (value + 3600 - 1) / 3600;
					if (mConfiguredAdSuspensionHoursSuccess < 1)
					{
						mConfiguredAdSuspensionHoursSuccess = 1;
					}
					
					mConfiguredAdSuspensionHoursNeutral = mConfiguredAdSuspensionHoursSuccess / 12;
					if (mConfiguredAdSuspensionHoursNeutral < 1)
					{
						mConfiguredAdSuspensionHoursNeutral = 1;
					}
					
					Log.d(TAG,"configured ad suspension time to " + value + " (" + mConfiguredAdSuspensionHoursSuccess + " hours for success ad, " + mConfiguredAdSuspensionHoursNeutral + " for neutral ad)");
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Returns the live map, not a copy, so callers see later filter commands.
	 */
	public static HashMap<String, String> getSuccessNetworkFilters()
	{
		return(mSuccessNetworkFilters);
	}
	
	public static HashMap<String, String> getHelperNetworkFilters()
	{
		return(mHelperNetworkFilters);
	}
	
	public static HashMap<String, String> getNeutralNetworkFilters()
	{
		return(mNeutralNetworkFilters);
	}
	
	/**
	 * A missing network gets a new empty object each call, so changes to it are not stored.
	 */
	public static JSONObject getSuccessNetworkVars(String network)
	{
		if (mSuccessNetworkVars.containsKey(network))
		{
			return(mSuccessNetworkVars.get(network));
		}
		else
		{
			return(new JSONObject());
		}
	}

	public static JSONObject getHelperNetworkVars(String network)
	{
		if (mHelperNetworkVars.containsKey(network))
		{
			return(mHelperNetworkVars.get(network));
		}
		else
		{
			return(new JSONObject());
		}
	}

	public static JSONObject getNeutralNetworkVars(String network)
	{
		if (mNeutralNetworkVars.containsKey(network))
		{
			return(mNeutralNetworkVars.get(network));
		}
		else
		{
			return(new JSONObject());
		}
	}
	
	/**
	 * Process-wide setup under mSync, meant to be called from the activity's onCreate. The
	 * optional managers at the end run outside the lock, each only when its class is packaged.
	 */
	public static void onCreate(Activity activity)
	{
		synchronized(mSync)
		{
			try
			{
				Log.d(TAG, "onCreate");
	
				if (mVersionLogged == false)
				{
					mVersionLogged = true;
					Log.d(TAG, "Adsorb SDK version " + FGLReceiver.SDK_VERSION);
				}
				
				AdsorbEvent.onCreate(activity);
				
				try
				{
					// Check if AppEnvoy has been enabled by checking the manifest
					ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),PackageManager.GET_META_DATA);
					// The meta-data bundle may be null; the exception from that is ignored and
					// CoreSDK setup is skipped.
					if (appInfo.metaData.getBoolean("fgl.appenvoy.enabled",false) && AdsorbUtils.doesClassExist("com.mobileposse.client.sdk.core.CoreSDK"))
					{
						// Initializes AppEnvoy if enabled in the manifest
						Log.d(TAG, "Initialize AppEnvoy");

						// Check if the bootstrapping was correctly done if SDK debugging is activated
						if (appInfo.metaData.getBoolean("fgl.appenvoy.debug",false))
						{
							CoreSDK.getInstance().verifySDKConfig(activity);
						}
						
						// Prepare AppEnvoy
						CoreSDK.getInstance().setUpAppEnvoy(activity);
					}
				}
				catch (Exception ex)
				{
				}
				
				mFlurryApiKey = null;
				try
				{
					ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),PackageManager.GET_META_DATA);
					Object value = appInfo.metaData.get("fgl.adsorb.flurry");
					// toString accepts the key whether the manifest stores it as a string or a
					// number. A missing key throws, and the catch leaves Flurry off.
					mFlurryApiKey = value.toString();
					
					if (mFlurryApiKey != null && AdsorbUtils.doesClassExist("com.flurry.android.FlurryAgent"))
					{
						try
						{
							Log.d(TAG, "Initialize Flurry");
							FlurryAgent.init(activity, mFlurryApiKey);
						}
						catch (Exception e)
						{
							Log.d(TAG, "exception in FlurryAgent.init: " + e.toString());
						}
					}
				}
				catch (Exception ex)
				{
					mFlurryApiKey = null;
				}
	
				Window appWindow = activity.getWindow();
				// Wraps the window's existing callback so every touch reaches CommandShowAdHandler
				// before the app.
				appWindow.setCallback(new AdsorbWindowCallback(appWindow.getCallback()));
				
				// preinitialize the interstitial ad handler
				CommandShowAdHandler.preInitialize(activity);
				
				// start purchase manager
				PurchaseManager.onCreate(activity);
	
				// An opted-in user gets the manifest channel directly and is registered, without
				// the upgrade lookup. Others go through setPushChannel, which may run that lookup
				// once.
				if (activity.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE).getBoolean("adsorb_optin_pushnotif", false) == true)
				{
					String strMarket = null;
					try
					{
						ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
						if (app.metaData != null)
						{
							strMarket = app.metaData.getString("fgl.market");
						}
					}
					catch (Exception e)
					{
					}
				
					if (strMarket == null || strMarket.equalsIgnoreCase("googleplay"))
					{
						String pushChannel = null;
						
						try
						{
							ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
							if (app.metaData != null)
							{
								pushChannel = app.metaData.getString("fgl.adsorb.push_channel");
							}
						}
						catch (Exception e)
						{
						}
						
						if (pushChannel != null)
						{
							// Marks the channel as set so later setPushNotificationsChannel
							// commands are ignored.
							mPushChannelSet = true;
							FGLPushClientRegister.setChannel(pushChannel);
							PushSignupView.setChannel(pushChannel);
						}
						
						FGLPushClientRegister.register(activity, GCM_PUSH_PROJECT_ID);
					}
				}
				else
				{
					String pushChannel = null;
					
					try
					{
						ApplicationInfo app = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
						if (app.metaData != null)
						{
							pushChannel = app.metaData.getString("fgl.adsorb.push_channel");
						}
					}
					catch (Exception e)
					{
					}
					
					if (pushChannel != null)
					{
						setPushChannel(activity, pushChannel);
					}
				}
				
				// Legacy profiles preload a success ad and a neutral ad at start, so an ad-removal
				// offer can be ready when the ad counter reaches zero. With the default 24 hours,
				// the reward text reads "to remove all ads for 24 hours".
				if (getProfile(activity).equals("legacy") || getProfile(activity).equals("legacy_iap"))
				{
					// load a success ad
					Log.d(TAG, "load success ad for legacy profile");
					mSuccessRewardedAdReady.clear();
					mSuccessRewardedAdUnavailable.clear();

					try
					{
						RewardNetworkManager.getInstance(activity).loadSuccessAd(activity, "Remove ads!", "to remove all ads for " + mConfiguredAdSuspensionHoursSuccess + " hours", false);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception executing loadSuccessAd:" + e.toString());
					}
		
					// load a neutral video ad
					Log.d(TAG, "load neutral ad for legacy profile");
					mNeutralRewardedAdReady = new HashMap<String, Boolean>();
					mNeutralRewardedAdUnavailable = new HashMap<String, Boolean>();

					try
					{
						RewardNetworkManager.getInstance(activity).loadNeutralAd(activity, null, null, true);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception executing loadNeutralAd:" + e.toString());
					}
				}
			}
			catch (Error err)
			{
				Log.d(TAG, "error in onCreate: " + err.toString());
				err.printStackTrace();
			}
			catch (Exception e)
			{
				Log.d(TAG, "exception in onCreate: " + e.toString());
				e.printStackTrace();
			}
		}
		
		// These optional managers are called only when their classes exist in the build.
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.DolbyAudioManager"))
		{
			DolbyAudioManager.getInstance().onCreate(activity);
		}
		
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.BatchManager"))
		{
			BatchManager.getInstance().onCreate(activity, GCM_PUSH_PROJECT_ID);
		}
		
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.BeAudienceManager"))
		{
			BeAudienceManager.onCreateStatic(activity);
		}
	}
	
	public static void onDestroy(Activity activity)
	{
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.DolbyAudioManager"))
		{
			DolbyAudioManager.getInstance().onDestroy(activity);
		}
		
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.BatchManager"))
		{
			BatchManager.getInstance().onDestroy(activity);
		}
	}

	/**
	 * Starts the interstitial handler once until onStop, starts the Flurry session, and for legacy
	 * profiles arms a repeating two-minute achievement timer.
	 */
	public static void onStart(Activity activity)
	{
		synchronized(mSync)
		{
			try
			{
				Log.d(TAG, "onStart");
	
				if (mStarted == false)
				{
					mStarted = true;
					
					// start the interstitial ad handler
					CommandShowAdHandler.start(activity);
				}
				
				if (mFlurryApiKey != null && AdsorbUtils.doesClassExist("com.flurry.android.FlurryAgent"))
				{
					Log.d(TAG, "start Flurry session");
					try
					{
						FlurryAgent.onStartSession(activity, mFlurryApiKey);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception in FlurryAgent.onStartSession: " + e.toString());
					}
				}
	
				if (getProfile(activity).equals("legacy") || getProfile(activity).equals("legacy_iap"))
				{
					// Already holding mSync, so this nested block just re-enters it.
					synchronized(mSync)
					{
						if (mLegacyAchievementTimer == null)
						{
							long nCurTime = System.currentTimeMillis();
							mLegacyAchievementTimer = new Timer();
							// First arming waits the full two minutes and then repeats every two
							// minutes.
							if (mLegacyAchievementTimestamp == 0)
							{
								// first time, start with a 2 minute delay
								mLegacyAchievementTimestamp = nCurTime;
								Log.d(TAG, "arm legacy achievement timer for " + 120000L / 1000 + " seconds");
								mLegacyAchievementTimer.schedule(new LegacyAchievementTask(), 120000L, 120000L);
							}
							else
							{
								// small delay since the timestamp is set
								long nTimeLeft = mLegacyAchievementTimestamp + 120000L - nCurTime;
								// Resumes the cadence across stops. Example: the last report was
								// 90 seconds ago, so the first run comes after 30 s; if more than
								// two minutes passed, it runs after 1 ms.
								if (nTimeLeft <= 0)
								{
									nTimeLeft = 1;	// start immediately
								}
								Log.d(TAG, "arm legacy achievement timer for " + nTimeLeft / 1000 + " seconds");
								mLegacyAchievementTimer.schedule(new LegacyAchievementTask(), nTimeLeft, 120000L);
							}
						}
					}
				}
			}
			catch (Error err)
			{
				Log.d(TAG, "error in onStart: " + err.toString());
				err.printStackTrace();
			}
			catch (Exception e)
			{
				Log.d(TAG, "exception in onStart: " + e.toString());
				e.printStackTrace();
			}
		}
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.BatchManager"))
		{
			BatchManager.getInstance().onStart(activity);
		}
	}

	/**
	 * Cancels the legacy timer but keeps its timestamp for the next onStart, ends the Flurry
	 * session and stops the interstitial handler.
	 */
	public static void onStop(Activity activity)
	{
		synchronized(mSync)
		{
			try
			{
				Log.d(TAG, "onStop");
	
				if (mLegacyAchievementTimer != null)
				{
					mLegacyAchievementTimer.cancel();
					mLegacyAchievementTimer = null;
				}
	
				if (mFlurryApiKey != null && AdsorbUtils.doesClassExist("com.flurry.android.FlurryAgent"))
				{
					Log.d(TAG, "stop Flurry session");
					try
					{
						FlurryAgent.onEndSession(activity);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception in FlurryAgent.onEndSession: " + e.toString());
					}
				}
	
				if (mStarted)
				{
					mStarted = false;
					CommandShowAdHandler.stop(activity);
				}
			}
			catch (Error err)
			{
				Log.d(TAG, "error in onStop: " + err.toString());
				err.printStackTrace();
			}
			catch (Exception e)
			{
				Log.d(TAG, "exception in onStop: " + e.toString());
				e.printStackTrace();
			}
		}
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.BatchManager"))
		{
			BatchManager.getInstance().onStop(activity);
		}
	}

	/**
	 * mRunning makes pause work happen once per resume/pause pair. That work stops the auto-load
	 * timer, pauses the handler, logs "exit_game" and arms the local notification.
	 */
	public static void onPause(Activity activity)
	{
		synchronized(mSync)
		{
			try
			{
				Log.d(TAG, "onPause");
	
				if (mRunning)
				{		
					mRunning = false;
					stopAutoLoadTimer(activity);
					// pause the ad handler
					CommandShowAdHandler.pause(activity);

					AdsorbEvent.logImpression("exit_game", mCurrentPlacement, null, null, null);

					// if set up, arm a local notification
					if (mLocalNotificationMessage != null)
					{
						armLocalNotification(activity, mLocalNotificationTitle, mLocalNotificationMessage, mLocalNotificationDelay);
					}
				}
			}
			catch (Error err)
			{
				Log.d(TAG, "error in onPause: " + err.toString());
				err.printStackTrace();
			}
			catch (Exception e)
			{
				Log.d(TAG, "exception in onPause: " + e.toString());
				e.printStackTrace();
			}
		}
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.DolbyAudioManager"))
		{
			DolbyAudioManager.getInstance().onPause(activity);
		}
	}

	/**
	 * Counterpart of onPause, done once per pause. It disarms the notification, resumes the
	 * handler, logs "start_game", checks for a notification launch, tracks the install referral
	 * and starts the auto-load timer.
	 */
	public static void onResume(Activity activity)
	{
		synchronized(mSync)
		{
			try
			{
				Log.d(TAG, "onResume");
	
				if (mRunning == false)
				{
					mRunning = true;
					disarmLocalNotification(activity);
					CommandShowAdHandler.getPreferredAdNetwork(activity);
					CommandShowAdHandler.resume(activity);

					AdsorbEvent.logImpression("start_game", mCurrentPlacement, null, null, null);

					// check whether the game was started from a local notification
					Intent i = activity.getIntent();
					if (i != null)
					{
						// A launch from the local notification carries a non-zero
						// "fgl_ln_is_notification" extra.
						int gameNumber = i.getIntExtra("fgl_ln_is_notification", 0);
						if (gameNumber != 0)
						{
							Log.v(TAG, "onResume: received local notification");
							AdsorbEvent.logImpression(mCurrentPlacement, "local_notification");
							// The extras are dropped so later resumes of the same intent don't
							// count the notification again.
							i.replaceExtras((Bundle) null);
						}
					}
					
					FGLReferral.trackInstall(activity);

					startAutoLoadTimer(activity);
				}
			}
			catch (Error err)
			{
				Log.d(TAG, "error in onResume: " + err.toString());
				err.printStackTrace();
			}
			catch (Exception e)
			{
				Log.d(TAG, "exception in onResume: " + e.toString());
				e.printStackTrace();
			}

			// Only the first resume of the process opens this preroll gate.
			if (mPrerollCanShowAds == false)
			{
				mPrerollCanShowAds = true;
				showPrerollAd(activity);
			}
		}
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.DolbyAudioManager"))
		{
			DolbyAudioManager.getInstance().onResume(activity);
		}
	}

	/**
	 * Returns the handler's answer so the activity can skip its own back handling when the SDK
	 * consumed the key.
	 */
	public static boolean onBackPressed(Activity activity)
	{
		Log.d(TAG, "onBackPressed");
		
		return (CommandShowAdHandler.backPressed(activity));
	}

	public static void onNewIntent(Activity activity, Intent intent)
	{
		Log.d(TAG, "onNewIntent");
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.BatchManager"))	
		{				
				BatchManager.getInstance().onNewIntent(activity, intent);
		}

	}
	
	
	/**
	 * Errors are caught as well as exceptions, so a problem in one command can't take down the
	 * receiving thread.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "onReceive");
		
		synchronized(mSync)
		{
			try
			{
				receive(context, intent);
			}
			catch (Error err)
			{
				Log.d(TAG, "error in receive: " + err.toString());
				err.printStackTrace();
			}
			catch (Exception e)
			{
				Log.d(TAG, "exception in receive: " + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posts the command to the activity's decor view, so receive runs later on the UI thread under
	 * mSync. A non-activity context fails the cast and the command is dropped after logging.
	 */
	public static void emulateReceive(final Context c, final Intent i)
	{
		try
		{
			// synchronize directly with the main thread of the activity context sent in
			Log.d(TAG, "Intercepting intent " + i);
			Activity activity = (Activity) c;
			activity.getWindow().getDecorView().getRootView().post(new Runnable() 
			{
				public void run() 
				{
					synchronized(mSync)
					{
						try
						{
							receive(c, i);
						}
						catch (Error err)
						{
							Log.d(TAG, "error in receive: " + err.toString());
							err.printStackTrace();
						}
						catch (Exception e)
						{
							Log.d(TAG, "exception in receive: " + e.toString());
							e.printStackTrace();
						}
					}
				}
			});
		}
		catch (Error err)
		{
			Log.d(TAG, "error in receive: " + err.toString());
			err.printStackTrace();
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception in receive: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Broadcasts availability once per process. It then opens the availability gate for the
	 * preroll.
	 */
	public static void onInterstitialAdsAvailable(Context context)
	{
		synchronized (mSync)
		{
			if (mInterstitialAdsAvailable == false)
			{
				mInterstitialAdsStatusKnown = true;
				mInterstitialAdsAvailable = true;
				mInterstitialAdFailed = true; // pre-initialize this in case interstitial ads aren't shown, but the signup view has been queued
				Log.d(TAG, "interstitial ads are now available");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onInterstitialAdsAvailable"));
			}
			
			if (mPrerollAdsAvailable == false)
			{
				mPrerollAdsAvailable = true;
				showPrerollAd(context);
			}
		}
	}

	/**
	 * Opens the ready gate for the preroll, at most once per process.
	 */
	public static void onInterstitialAdsReady(Context context)
	{
		synchronized (mSync)
		{
			if (mPrerollAdsReady == false)
			{
				Log.d(TAG, "interstitial ads are now ready");
				mPrerollAdsReady = true;
				showPrerollAd(context);
			}
		}
	}

	/**
	 * Runs once per shown ad, since showAd re-arms the guard. It raises the rating counter and
	 * drives the legacy ad-removal flow. A queued signup view is shown even when the guard was
	 * already set.
	 */
	public static void onInterstitialAdDismissed(Context context)
	{
		synchronized (mSync)
		{
			if (mInterstitialAdDismissed == false)
			{
				mInterstitialAdDismissed = true;
				Log.d(TAG, "finished displaying an interstitial ad");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onInterstitialAdDismissed"));

				// increase rating plea counter
				try
				{
					SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
					prefs.edit().putInt("adsorb_rating_ads", prefs.getInt("adsorb_rating_ads", 0) + 1).commit();
				}
				catch (Exception e)
				{
				}
				
				// for legacy mode, show the actually free games view and prompt for a rewarded ad that removes ads
				if (getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap"))
				{
					try
					{
						if (getProfile(context).equals("legacy"))
						{
							Activity activity = (Activity) context;
							// Only the "legacy" profile, not "legacy_iap", shows these views, once
							// per process, and removes both automatically after 30 seconds.
							if (mActuallyFreeViewAutoDisplayed == false)
							{
								// show the "Actually Free Games" view
								mActuallyFreeViewAutoDisplayed = true;
								insertActuallyFreeView(activity);
								insertPushSignupView(activity);
								mActuallyFreeViewAutoShowing = true;
								mAutoRemoveActuallyFreeViewTimer = new Timer();
								mAutoRemoveActuallyFreeViewTimer.schedule(new AutoRemoveAFViewTask(activity), 30000L);
							}
						}
					}
					catch (Exception ex)
					{
					}
					
					try
					{
						// extract ads remaining
						SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
						// Counts dismissals down from 5 on a fresh install and stops at 0.
						// Example: dismissals one to five leave 4, 3, 2, 1, 0; the fifth can
						// trigger the offer if an ad is ready.
						int nNewLegacyCounter = prefs.getInt("adsorb_legacy_ads_remaining", 5);

						// decrease the counter while ads are left
						if (nNewLegacyCounter > 0)
						{
							nNewLegacyCounter--;
						}
						prefs.edit().putInt("adsorb_legacy_ads_remaining", nNewLegacyCounter).commit();

						// A ready success ad is shown directly. Otherwise a ready neutral ad is
						// offered through a dialog.
						if ((mLegacySuccessAdReady || mLegacyNeutralAdReady) && (context instanceof Activity) && nNewLegacyCounter <= 0)
						{
							Activity activity = (Activity) context;
							if (mLegacySuccessAdReady)
							{
								Log.d(TAG, "legacy: success ad ready, show it now to request suspending ads");

								mSuccessRewardedAdDismissed.clear();
								mSuccessRewardedAdFailed.clear();
								mSuccessRewardGranted.clear();
								
								// The flag is cleared before showing so a second dismissal can't
								// start the same offer again.
								mLegacySuccessAdReady = false;	// avoid duplicated events
								final Activity finalActivity = activity;
								activity.runOnUiThread(new Runnable() 
								{
									public void run()
									{
										try
										{
											RewardNetworkManager.getInstance(finalActivity).showSuccessAd(finalActivity, null, "default");
										}
										catch (Exception e)
										{
											Log.d(TAG, "exception showing success video for legacy prompt: " + e.toString());
										}
									}
								});
							}
							else if (mLegacyNeutralAdReady)
							{
								Log.d(TAG, "legacy: neutral ad ready, show context dialog");

								final Activity finalActivity = activity;
								activity.runOnUiThread(new Runnable() 
								{
									public void run()
									{
										try
										{
											AlertDialog.Builder legacyDialogBuilder = new AlertDialog.Builder(finalActivity);

											legacyDialogBuilder.setTitle("Remove ads");
											// A "survey" network type changes the offer to
											// completing a survey; any other type offers a video.
											if (mLegacyNeutralAdType != null && mLegacyNeutralAdType.equals("survey"))							
											{
												legacyDialogBuilder.setMessage("Complete a short survey to remove ads for " + mConfiguredAdSuspensionHoursNeutral + " hours!");
											}
											else
											{
												legacyDialogBuilder.setMessage("Watch a short video to remove ads for " + mConfiguredAdSuspensionHoursNeutral + " hours!");
											}
											legacyDialogBuilder.setNeutralButton("Remove ads!", new DialogInterface.OnClickListener() 
											{
												public void onClick(DialogInterface arg0, int arg1) 
												{
													mNeutralRewardedAdDismissed.clear();
													mNeutralRewardedAdFailed.clear();
													mNeutralRewardGranted.clear();
													
													mLegacyNeutralAdReady = false;	// avoid duplicated events
													Log.d(TAG, "legacy: dialog accepted, show neutral video now to request suspending ads");
													RewardNetworkManager.getInstance(finalActivity).showNeutralAd(finalActivity, null, "default");
												}
											});

											legacyDialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() 
											{
												public void onClick(DialogInterface arg0, int arg1) 
												{
													try
													{
														SharedPreferences prefs = finalActivity.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
														// Declining re-arms the counter at 15, so the offer
														// returns after fifteen more dismissals.
														prefs.edit().putInt("adsorb_legacy_ads_remaining", 15).commit();
														Log.d(TAG, "legacy: reward not granted, re-arm counter for asking again later");
													}
													catch (Exception e)
													{
													}
												}
											});

											legacyDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
											{
												public void onCancel(DialogInterface arg0) 
												{
													try
													{
														SharedPreferences prefs = finalActivity.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
														prefs.edit().putInt("adsorb_legacy_ads_remaining", 15).commit();
														Log.d(TAG, "legacy: reward not granted, re-arm counter for asking again later");
													}
													catch (Exception e)
													{
													}
												}
											});

											AlertDialog legacyDialog = legacyDialogBuilder.create();
											legacyDialog.setCanceledOnTouchOutside(false);
											legacyDialog.show();											
										}
										catch (Exception e)
										{
											Log.d(TAG, "exception showing neutral video for legacy prompt:" + e.toString());
										}
									}
								});
							}
						}
						else
						{
							// At 1, one dismissal before the offer, any missing legacy ad is
							// reloaded so it can be ready in time.
							if ((mLegacySuccessAdReady == false || mLegacyNeutralAdReady == false) && (context instanceof Activity) && nNewLegacyCounter == 1)
							{
								Activity activity = (Activity) context;

								if (mLegacySuccessAdReady == false)
								{
									// load a success ad
									Log.d(TAG, "attempt to reload success ad for legacy profile");
									mSuccessRewardedAdReady.clear();
									mSuccessRewardedAdUnavailable.clear();

									try
									{
										RewardNetworkManager.getInstance(activity).loadSuccessAd(activity, "Remove ads!", "to remove all ads for " + mConfiguredAdSuspensionHoursSuccess + " hours", false);
									}
									catch (Exception e)
									{
										Log.d(TAG, "exception executing loadSuccessAd:" + e.toString());
									}
								}
					
								if (mLegacyNeutralAdReady == false)
								{
									// load a neutral video ad
									Log.d(TAG, "attempt to reload neutral ad for legacy profile");
									mNeutralRewardedAdReady.clear();
									mNeutralRewardedAdUnavailable.clear();

									try
									{
										RewardNetworkManager.getInstance(activity).loadNeutralAd(activity, null, null, true);
									}
									catch (Exception e)
									{
										Log.d(TAG, "exception executing loadNeutralAd:" + e.toString());
									}
								}
							}

							// Logging only: explains why no offer was made.
							if (nNewLegacyCounter > 0)
							{
								Log.d(TAG, "legacy: not time to prompt yet, ads left: " + nNewLegacyCounter);
							}
							else
							{
								if (mLegacySuccessAdReady == false)
								{
									Log.d(TAG, "legacy: success ad not ready, don't prompt");
								}
								else if ((context instanceof Activity) == false)
								{
									Log.d(TAG, "legacy: context isn't an activity, don't prompt");
								}
							}
						}
					}
					catch (Exception e)
					{
					}
				}
			}

			// if a push signup view was queued, show it now that the interstitial ad has finished
			if (mPushSignupQueued)
			{
				// The view is inserted now that the interstitial has finished.
				mPushSignupQueued = false;
				Log.d(TAG, "signup view was queued, display now");
				try
				{
					insertPushSignupView((Activity) context);
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception adding push signup view in onInterstitialAdDismissed:" + e.toString());
				}
			}
		}
	}

	/**
	 * Runs once per shown ad, with showAd re-arming the guard. It marks the status known,
	 * broadcasts the failure and inserts a queued signup view.
	 */
	public static void onInterstitialAdFailed(Context context)
	{
		synchronized (mSync)
		{
			if (mInterstitialAdFailed == false)
			{
				mInterstitialAdsStatusKnown = true;
				mInterstitialAdFailed = true;
				Log.d(TAG, "failed to display an interstitial ad");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onInterstitialAdFailed"));

				// if a push signup view was queued, show it now that the interstitial ad has finished
				if (mPushSignupQueued)
				{
					mPushSignupQueued = false;
					Log.d(TAG, "signup view was queued, display now");
					try
					{
						insertPushSignupView((Activity) context);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception adding push signup view in onInterstitialAdFailed:" + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Marks the auto channel ready on every report, but broadcasts once per filter. The broadcast
	 * includes the network's name, tags, type and whether the network provides its own GUI.
	 */
	public static void onSuccessRewardedAdReady(Context context, RewardNetwork rewardNetwork, String filterName)
	{
		synchronized (mSync)
		{
			mAutoSuccessAdReady = true;
			if (mSuccessRewardedAdReady != null && mSuccessRewardedAdReady.get(filterName) == null)
			{
				mSuccessRewardedAdReady.put(filterName, true);
				mSuccessRewardedAdType = rewardNetwork.type(RewardNetwork.ChannelType.Success);
				Log.d(TAG, "ready to display a success ad for filter '" + filterName + "'");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onSuccessRewardedAdReady").putExtra("filter", filterName).putExtra("network_name", rewardNetwork.name()).putExtra("network_tags", rewardNetwork.tags(RewardNetwork.ChannelType.Success)).putExtra("network_provides_gui", rewardNetwork.providesGUI(RewardNetwork.ChannelType.Success)).putExtra("network_type", rewardNetwork.type(RewardNetwork.ChannelType.Success)));
				
				// for legacy mode, track when success ads are ready
				if (getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap"))
				{
					Log.d(TAG, "success ad is ready for legacy profile");
					mLegacySuccessAdReady = true;
				}
			}
		}
	}

	/**
	 * Clears auto readiness on every report, broadcasts once per filter, and for legacy profiles
	 * withdraws the success offer.
	 */
	public static void onSuccessRewardedAdUnavailable(Context context, String filterName)
	{
		synchronized (mSync)
		{
			mAutoSuccessAdReady = false;
			if (mSuccessRewardedAdUnavailable != null && mSuccessRewardedAdUnavailable.get(filterName) == null)
			{
				mSuccessRewardedAdUnavailable.put(filterName, true);
				Log.d(TAG, "success ad unavailable for filter '" + filterName + "'");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onSuccessRewardedAdUnavailable").putExtra("filter", filterName));
				
				// for legacy mode, track when success ads are no longer ready
				if (getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap"))
				{
					mLegacySuccessAdReady = false;
					Log.d(TAG, "success ad is unavailable for legacy profile");
				}
				
			}
		}
	}

	/**
	 * Example: filters "a" and "b" give two unavailable broadcasts; no filters give one for
	 * "default".
	 */
	public static void onSuccessRewardedAdUnavailableForAllFilters(Context context)
	{
		synchronized (mSync)
		{
			if (mSuccessNetworkFilters == null || mSuccessNetworkFilters.isEmpty())
			{
				onSuccessRewardedAdUnavailable(context, "default");
			}
			else
			{
				for (Map.Entry<String,String> entry : mSuccessNetworkFilters.entrySet())
				{
					onSuccessRewardedAdUnavailable(context, entry.getKey());
				}
			}
		}
	}
	
	/**
	 * For legacy profiles, ads still running after dismissal mean no reward was granted, since a
	 * grant suspends ads. The counter is then re-armed at 15. Auto mode reloads every channel
	 * without a ready ad.
	 */
	public static void onSuccessRewardedAdDismissed(Context context, String filterName)
	{
		synchronized (mSync)
		{
			mAutoSuccessAdReady = false;
			if (mSuccessRewardedAdDismissed != null && mSuccessRewardedAdDismissed.get(filterName) == null)
			{
				mSuccessRewardedAdDismissed.put(filterName, true);
				Log.d(TAG, "finished displaying a success ad for filter '" + filterName + "'");

				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onSuccessRewardedAdDismissed").putExtra("filter", filterName));

				// for legacy mode, re-enable the suspension counter if the reward wasn't granted
				if ((getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap")) && areAdsSuspended(context) == false)
				{
					try
					{
						SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
						prefs.edit().putInt("adsorb_legacy_ads_remaining", 15).commit();
						Log.d(TAG, "legacy: reward not granted, re-arm counter for asking again later");
					}
					catch (Exception e)
					{
					}
				}
				
				if (mAutoLoadSuccessAds)
				{
					try
					{
						stopAutoLoadTimer((Activity) context);
						autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Any);
						startAutoLoadTimer((Activity) context);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}

	/**
	 * Same re-arm and reload as the dismissal, triggered by a failed show.
	 */
	public static void onSuccessRewardedAdFailed(Context context, String filterName)
	{
		synchronized (mSync)
		{
			mAutoSuccessAdReady = false;
			if (mSuccessRewardedAdFailed != null && mSuccessRewardedAdFailed.get(filterName) == null)
			{
				mSuccessRewardedAdFailed.put(filterName, true);
				Log.d(TAG, "failed to display a success ad for filter '" + filterName + "'");

				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onSuccessRewardedAdFailed").putExtra("filter", filterName));
			
				// for legacy mode, re-enable the suspension counter if the reward wasn't granted
				if ((getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap")) && areAdsSuspended(context) == false)
				{
					try
					{
						SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
						prefs.edit().putInt("adsorb_legacy_ads_remaining", 15).commit();
						Log.d(TAG, "legacy: success ad failed to show, re-arm counter for asking again later");
					}
					catch (Exception e)
					{
					}
				}
				
				if (mAutoLoadSuccessAds)
				{
					try
					{
						stopAutoLoadTimer((Activity) context);
						autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Any);
						startAutoLoadTimer((Activity) context);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}

	/**
	 * Broadcasts the grant once per filter. For legacy profiles it also suspends ads for the
	 * success hours and re-arms the counter at 15 for after they resume.
	 */
	public static void onSuccessRewardGranted(Context context, String filterName)
	{
		synchronized (mSync)
		{
			if (mSuccessRewardGranted != null && mSuccessRewardGranted.get(filterName) == null)
			{
				mSuccessRewardGranted.put(filterName, true);
				Log.d(TAG, "grant success ad reward");

				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onSuccessRewardGranted").putExtra("filter", filterName));
				
				// for legacy mode, enable ad suspension for the configured number of hours
				if (getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap"))
				{
					Log.d(TAG, "granted legacy success ad reward, suspend ads for " + mConfiguredAdSuspensionHoursSuccess + " hours");
					suspendAdsForHours(context, mConfiguredAdSuspensionHoursSuccess);
					
					try
					{
						SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
						prefs.edit().putInt("adsorb_legacy_ads_remaining", 15).commit();
						Log.d(TAG, "legacy: re-arm counter for asking again after resuming");
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	/**
	 * Helper twin of onSuccessRewardedAdReady, without the legacy tracking.
	 */
	public static void onHelperRewardedAdReady(Context context, RewardNetwork rewardNetwork, String filterName)
	{
		synchronized (mSync)
		{
			mAutoHelperAdReady = true;
			if (mHelperRewardedAdReady != null && mHelperRewardedAdReady.get(filterName) == null)
			{
				mHelperRewardedAdReady.put(filterName, true);
				mHelperRewardedAdType = rewardNetwork.type(RewardNetwork.ChannelType.Helper);
				Log.d(TAG, "ready to display a helper ad for filter '" + filterName + "'");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onHelperRewardedAdReady").putExtra("filter", filterName).putExtra("network_name", rewardNetwork.name()).putExtra("network_tags", rewardNetwork.tags(RewardNetwork.ChannelType.Helper)).putExtra("network_provides_gui", rewardNetwork.providesGUI(RewardNetwork.ChannelType.Helper)).putExtra("network_type", rewardNetwork.type(RewardNetwork.ChannelType.Helper)));
			}
		}
	}

	/**
	 * Clears helper auto readiness and broadcasts once per filter.
	 */
	public static void onHelperRewardedAdUnavailable(Context context, String filterName)
	{
		synchronized (mSync)
		{
			mAutoHelperAdReady = false;
			if (mHelperRewardedAdUnavailable != null && mHelperRewardedAdUnavailable.get(filterName) == null)
			{
				mHelperRewardedAdUnavailable.put(filterName, true);
				Log.d(TAG, "helper ad unavailable for filter '" + filterName + "'");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onHelperRewardedAdUnavailable").putExtra("filter", filterName));
			}
		}
	}

	/**
	 * Reports unavailable for each helper filter, or for "default" alone when none are set.
	 */
	public static void onHelperRewardedAdUnavailableForAllFilters(Context context)
	{
		synchronized (mSync)
		{
			if (mHelperNetworkFilters == null || mHelperNetworkFilters.isEmpty())
			{
				onHelperRewardedAdUnavailable(context, "default");
			}
			else
			{
				for (Map.Entry<String,String> entry : mHelperNetworkFilters.entrySet())
				{
					onHelperRewardedAdUnavailable(context, entry.getKey());
				}
			}
		}
	}
	
	/**
	 * Broadcasts once per filter, then reloads auto-mode channels that have no ready ad.
	 */
	public static void onHelperRewardedAdDismissed(Context context, String filterName)
	{
		synchronized (mSync)
		{
			mAutoHelperAdReady = false;
			if (mHelperRewardedAdDismissed != null && mHelperRewardedAdDismissed.get(filterName) == null)
			{
				mHelperRewardedAdDismissed.put(filterName, true);
				Log.d(TAG, "finished displaying a helper ad for filter '" + filterName + "'");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onHelperRewardedAdDismissed").putExtra("filter", filterName));

				if (mAutoLoadHelperAds)
				{
					try
					{
						stopAutoLoadTimer((Activity) context);
						autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Any);
						startAutoLoadTimer((Activity) context);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}

	/**
	 * Helper failure: broadcast once per filter, then auto reload.
	 */
	public static void onHelperRewardedAdFailed(Context context, String filterName)
	{
		synchronized (mSync)
		{
			mAutoHelperAdReady = false;
			if (mHelperRewardedAdFailed != null && mHelperRewardedAdFailed.get(filterName) == null)
			{
				mHelperRewardedAdFailed.put(filterName, true);
				Log.d(TAG, "failed to display a helper ad for filter '" + filterName + "'");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onHelperRewardedAdFailed").putExtra("filter", filterName));
			
				if (mAutoLoadHelperAds)
				{
					try
					{
						stopAutoLoadTimer((Activity) context);
						autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Any);
						startAutoLoadTimer((Activity) context);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}
	
	/**
	 * Broadcasts the helper grant once per filter; nothing else changes.
	 */
	public static void onHelperRewardGranted(Context context, String filterName)
	{
		synchronized (mSync)
		{
			if (mHelperRewardGranted != null && mHelperRewardGranted.get(filterName) == null)
			{
				mHelperRewardGranted.put(filterName, true);
				Log.d(TAG, "grant helper ad reward");

				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onHelperRewardGranted").putExtra("filter", filterName));
			}
		}
	}

	/**
	 * Like the success version; legacy profiles also record the neutral ad's type for the dialog
	 * text.
	 */
	public static void onNeutralRewardedAdReady(Context context, RewardNetwork rewardNetwork, String filterName)
	{
		synchronized (mSync)
		{
			mAutoNeutralAdReady = true;
			if (mNeutralRewardedAdReady != null && mNeutralRewardedAdReady.get(filterName) == null)
			{
				mNeutralRewardedAdReady.put(filterName, true);
				mNeutralRewardedAdType = rewardNetwork.type(RewardNetwork.ChannelType.Neutral);
				Log.d(TAG, "ready to display a neutral ad for filter '" + filterName + "'");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onNeutralRewardedAdReady").putExtra("filter", filterName).putExtra("network_name", rewardNetwork.name()).putExtra("network_tags", rewardNetwork.tags(RewardNetwork.ChannelType.Neutral)).putExtra("network_provides_gui", rewardNetwork.providesGUI(RewardNetwork.ChannelType.Neutral)).putExtra("network_type", rewardNetwork.type(RewardNetwork.ChannelType.Neutral)));
				
				// for legacy mode, track when neutral ads are ready
				if (getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap"))
				{
					Log.d(TAG, "neutral ad is ready for legacy profile");
					mLegacyNeutralAdReady = true;
					mLegacyNeutralAdType = rewardNetwork.type(RewardNetwork.ChannelType.Neutral);
				}
			}
		}
	}

	/**
	 * Legacy profiles drop both the neutral offer and its recorded type.
	 */
	public static void onNeutralRewardedAdUnavailable(Context context, String filterName)
	{
		synchronized (mSync)
		{
			mAutoNeutralAdReady = false;
			if (mNeutralRewardedAdUnavailable != null && mNeutralRewardedAdUnavailable.get(filterName) == null)
			{
				mNeutralRewardedAdUnavailable.put(filterName, true);
				Log.d(TAG, "neutral ad unavailable for filter '" + filterName + "'");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onNeutralRewardedAdUnavailable").putExtra("filter", filterName));

				// for legacy mode, track when neutral ads are no longer ready
				if (getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap"))
				{
					mLegacyNeutralAdReady = false;
					mLegacyNeutralAdType = null;
					Log.d(TAG, "neutral ad is unavailable for legacy profile");
				}
			}
		}
	}

	/**
	 * Reports unavailable for each neutral filter, or for "default" alone when none are set.
	 */
	public static void onNeutralRewardedAdUnavailableForAllFilters(Context context)
	{
		synchronized (mSync)
		{
			if (mNeutralNetworkFilters == null || mNeutralNetworkFilters.isEmpty())
			{
				onNeutralRewardedAdUnavailable(context, "default");
			}
			else
			{
				for (Map.Entry<String,String> entry : mNeutralNetworkFilters.entrySet())
				{
					onNeutralRewardedAdUnavailable(context, entry.getKey());
				}
			}
		}
	}
	
	/**
	 * Same legacy re-arm at 15 and auto reload as the success dismissal.
	 */
	public static void onNeutralRewardedAdDismissed(Context context, String filterName)
	{
		synchronized (mSync)
		{
			mAutoNeutralAdReady = false;
			if (mNeutralRewardedAdDismissed != null && mNeutralRewardedAdDismissed.get(filterName) == null)
			{
				mNeutralRewardedAdDismissed.put(filterName, true);
				Log.d(TAG, "finished displaying a neutral ad for filter '" + filterName + "'");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onNeutralRewardedAdDismissed").putExtra("filter", filterName));

				// for legacy mode, re-enable the suspension counter if the reward wasn't granted
				if ((getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap")) && areAdsSuspended(context) == false)
				{
					try
					{
						SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
						prefs.edit().putInt("adsorb_legacy_ads_remaining", 15).commit();
						Log.d(TAG, "legacy: reward not granted, re-arm counter for asking again later");
					}
					catch (Exception e)
					{
					}
				}
				
				if (mAutoLoadNeutralAds)
				{
					try
					{
						stopAutoLoadTimer((Activity) context);
						autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Any);
						startAutoLoadTimer((Activity) context);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}

	/**
	 * Same legacy re-arm and auto reload as a success failure.
	 */
	public static void onNeutralRewardedAdFailed(Context context, String filterName)
	{
		synchronized (mSync)
		{
			mAutoNeutralAdReady = false;
			if (mNeutralRewardedAdFailed != null && mNeutralRewardedAdFailed.get(filterName) == null)
			{
				mNeutralRewardedAdFailed.put(filterName, true);
				Log.d(TAG, "failed to display a neutral ad for filter '" + filterName + "'");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onNeutralRewardedAdFailed").putExtra("filter", filterName));
			
				// for legacy mode, re-enable the suspension counter if the reward wasn't granted
				if ((getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap")) && areAdsSuspended(context) == false)
				{
					try
					{
						SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
						prefs.edit().putInt("adsorb_legacy_ads_remaining", 15).commit();
						Log.d(TAG, "legacy: success ad failed to show, re-arm counter for asking again later");
					}
					catch (Exception e)
					{
					}
				}
				
				if (mAutoLoadNeutralAds)
				{
					try
					{
						stopAutoLoadTimer((Activity) context);
						autoLoadRewardedAds((Activity) context, RewardNetwork.ChannelType.Any);
						startAutoLoadTimer((Activity) context);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}
	
	/**
	 * Legacy profiles suspend ads for the neutral hours, shorter than the success hours by
	 * default, and re-arm the counter at 15.
	 */
	public static void onNeutralRewardGranted(Context context, String filterName)
	{
		synchronized (mSync)
		{
			if (mNeutralRewardGranted != null && mNeutralRewardGranted.get(filterName) == null)
			{
				mNeutralRewardGranted.put(filterName, true);
				Log.d(TAG, "grant neutral ad reward");

				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onNeutralRewardGranted").putExtra("filter", filterName));
				
				// for legacy mode, enable ad suspension for the configured number of hours
				if (getProfile(context).equals("legacy") || getProfile(context).equals("legacy_iap"))
				{
					Log.d(TAG, "granted legacy neutral ad reward, suspend ads for " + mConfiguredAdSuspensionHoursNeutral + " hours");
					suspendAdsForHours(context, mConfiguredAdSuspensionHoursNeutral);
					
					try
					{
						SharedPreferences prefs = context.getSharedPreferences(FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
						prefs.edit().putInt("adsorb_legacy_ads_remaining", 15).commit();
						Log.d(TAG, "legacy: re-arm counter for asking again after resuming");
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	public static void onVirtualCurrencyGranted(Context context, int amount)
	{
		Log.d(TAG, "grant virtual currency, amount: " + amount);

		// These relays take no lock and keep no state; each just rebroadcasts its arguments as
		// extras.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onVirtualCurrencyGranted").putExtra("amount", amount));
	}

	public static void onIncentiveEnabled(Context context, String incentiveName, String networkName)
	{
		Log.d(TAG, "incentive enabled: " + incentiveName);

		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onIncentiveEnabled").putExtra("name", incentiveName).putExtra("network", networkName));
	}

	public static void onIncentiveDisabled(Context context, String incentiveName, String networkName)
	{
		Log.d(TAG, "incentive disabled: " + incentiveName);

		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onIncentiveDisabled").putExtra("name", incentiveName).putExtra("network", networkName));
	}

	public static void onMultiplayerGameStarted(Context context, int randomSeed, String networkName)
	{
		Log.d(TAG, "multiplayer game started by network " + networkName);

		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onMultiplayerGameStarted").putExtra("random_seed", randomSeed).putExtra("network", networkName));
	}

	public static void onMultiplayerGameEnded(Context context, String networkName)
	{
		Log.d(TAG, "multiplayer game ended by network " + networkName);

		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onMultiplayerGameEnded").putExtra("network", networkName));
	}

	public static void onShowMoreGamesDismissed(Context context)
	{
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onShowMoreGamesDismissed"));
	}
	
	/**
	 * Broadcasts only on a change to ready, so repeated reports stay silent.
	 */
	public static void onAdOverlayReady(Context context)
	{
		synchronized (mSync)
		{
			if (mAdOverlayReady == false)
			{
				mAdOverlayReady = true;
				Log.d(TAG, "overlay ad ready");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onAdOverlayReady"));
			}
		}
	}
	
	public static void onAdOverlayUnavailable(Context context)
	{
		synchronized (mSync)
		{
			// Broadcasts only on a change from ready to unavailable.
			if (mAdOverlayReady == true)
			{
				mAdOverlayReady = false;
				Log.d(TAG, "overlay ad unavailable");
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.sysafen.ADSORB_EVENT").putExtra("type", "onAdOverlayUnavailable"));
			}
		}
	}
	
	// Local notification helpers
	
	static void armLocalNotification(Context context, String title, String message, int notificationDelay)
	{
		// Fires after the given number of seconds; example: 86400 fires at the same clock time
		// next day. The intent names this package and the activity's local class name for
		// FGLNotificationReceiver. A non-activity context fails the cast, so nothing is armed.
		try
		{
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Calendar cal = Calendar.getInstance();
			
			String strAppName = "Notification";
			int nIconResId = 0;
			try
			{
				int nAppNameStringId = context.getApplicationInfo().labelRes;
				strAppName = context.getString(nAppNameStringId);
			}
			catch (Exception e1)
			{
			}
			try
			{
				nIconResId = context.getApplicationInfo().icon;
			}
			catch (Exception e1)
			{
			}
			cal.add(Calendar.SECOND, notificationDelay);

			Intent calendarIntent = new Intent(context, FGLNotificationReceiver.class);
			calendarIntent.putExtra("fgl_ln_title", (title == null ? strAppName : title));
			calendarIntent.putExtra("fgl_ln_message", message);

			String value = context.getApplicationContext().getPackageName();
			Log.d(TAG, "local notification will wake activity from package: " + value);
			calendarIntent.putExtra("fgl_ln_package", value);

			value = ((Activity) context).getLocalClassName();
			Log.d(TAG, "local notification will wake activity named: " + value);
			calendarIntent.putExtra("fgl_ln_activity", value);

			calendarIntent.putExtra("fgl_ln_iconresource", nIconResId);
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only
			// one notification alarm exists at a time.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, calendarIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// Cancelling before setting drops any alarm still holding the old intent.
			am.cancel(sender);
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
			
			Log.d(TAG,"local notification armed");
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception executing armLocalNotification:" + e.toString());
		}
	}
	
	static void disarmLocalNotification(Context context)
	{
		try
		{
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, FGLNotificationReceiver.class);
			// PendingIntent matching ignores extras, so this bare intent for the same receiver and
			// request code 0 finds and cancels the armed alarm.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(sender);

			Log.d(TAG,"local notification disarmed");
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception executing disarmLocalNotification:" + e.toString());
		}
	}
	
	static void setPushChannel(Context context, String channel)
	{
		// Accepts the first non-null channel of the process, on a "googleplay" or unset market.
		// The first time opt-in hasn't been checked, it starts the lookup for users of the old
		// notification system.
		if (mPushChannelSet == false && channel != null)
		{
			String strMarket = null;
			
			Log.d(TAG,"setPushChannel: " + channel);
			
			try
			{
				ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (app.metaData != null)
				{
					strMarket = app.metaData.getString("fgl.market");
				}
			}
			catch (Exception e)
			{
			}
		
			if (strMarket == null || strMarket.equalsIgnoreCase("googleplay"))
			{
				Log.d(TAG,"market is " + strMarket + ", set channel to " + channel);
				mPushChannelSet = true;
				FGLPushClientRegister.setChannel(channel);
				PushSignupView.setChannel(channel);
				SharedPreferences prefs = context.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE,Context.MODE_PRIVATE);
				if (prefs.getBoolean("adsorb_optin_checked", false) == false)
				{
					prefs.edit().putBoolean("adsorb_optin_checked", true).commit();
					upgradePushNotificationUser(context, channel);
				}
			}
		}
	}
	
	// check if a user was opted into notifications via the old system and if so,
	// automatically opt them in with the new GCM system
	
	static void upgradePushNotificationUser(Context context, String channel)
	{
		// The checks run on a new thread, so receive and onCreate return without waiting for them.
		final Context finalContext = context;
		final String finalChannel = channel;

		Log.d(TAG,"upgradePushNotificationUser, channel: " + channel);
		
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// prepare() gives the thread a Looper for code below that may need one. loop() at
				// the end blocks, so the thread stays alive after the checks finish.
				Looper.prepare();

				String strMarket = null;
				try
				{
					ApplicationInfo app = finalContext.getPackageManager().getApplicationInfo(finalContext.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
					if (app.metaData != null)
					{
						strMarket = app.metaData.getString("fgl.market");
					}
				}
				catch (Exception e)
				{
				}
			
				if (strMarket == null || strMarket.equalsIgnoreCase("googleplay"))
				{
					// first, check if the user already signed up for the new notifications
					String sResponse = FGLPushClientRegister.checkIfSignedUp(finalContext, finalChannel);
					Log.d(TAG,"GCM push notification status: " + sResponse + " for channel: " + finalChannel);

					// "SUBSCRIBED" opts the user in and registers; "UNSUBSCRIBED" leaves things as
					// they are; any other answer falls back to the old system's stored data.
					if (sResponse.equalsIgnoreCase("SUBSCRIBED"))
					{
						Log.d(TAG,"user has opted into the GCM push notifications for channel: " + finalChannel);

						finalContext.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE,Context.MODE_PRIVATE).edit().putBoolean("adsorb_optin_pushnotif", true).commit();
						FGLPushClientRegister.register(finalContext, GCM_PUSH_PROJECT_ID);
					}
					else if (sResponse.equalsIgnoreCase("UNSUBSCRIBED"))
					{
						Log.d(TAG,"user has opted out of the GCM push notifications for channel: " + finalChannel);
					}
					else
					{
						// ask the old notifications system
						
						Log.d(TAG,"ask the old notifications system");
						
						try
						{
							DeviceSharedObject dso = DeviceSharedObject.getFromServer(Fudi.get(finalContext), finalContext.getPackageName(), strMarket);
							if (dso != null && dso.fromServer)
							{
								Log.d(TAG,"DSO received: " + dso.data);
								
								// check if the user was opted into the old notifications
								boolean bDoAutoOptIn = false;
								for (Map.Entry<String,Object> entry : dso.data.entrySet())
								{
									// Example: channel "news" opts in when the data holds a key
									// matching "notifynews" without case whose value reads "true".
									if (entry.getKey().equalsIgnoreCase("notify" + finalChannel))
									{
										Object obj = entry.getValue();
										if (obj != null)
										{
											try
											{
												if (obj.toString().equalsIgnoreCase("true"))
												{
													bDoAutoOptIn = true;
												}
											}
											catch (Exception e)
											{
											}
										}
									}
								}
								
								if (bDoAutoOptIn)
								{
									Log.d(TAG,"user was opted into the old notifications, auto opt-in to GCM for channel " + finalChannel);

									finalContext.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE,Context.MODE_PRIVATE).edit().putBoolean("adsorb_optin_pushnotif", true).commit();
									FGLPushClientRegister.register(finalContext, GCM_PUSH_PROJECT_ID);
								}
							}
						}
						catch (Exception e)
						{
							Log.d(TAG,"exception getting DSO: " + e.toString());
						}
					}
				}

				Looper.loop();
			}
		};
		
		t.start();
	}
	
	/**
	 * Shows the start-up interstitial once resume, availability and readiness have all happened,
	 * if "fgl.show_preroll_interstitial" is true. A synthetic showAd command goes through receive,
	 * so the rating prompt can come first.
	 */
	static void showPrerollAd(Context context)
	{
		try
		{
			synchronized (mSync)
			{
				if (mPrerollCanShowAds && mPrerollAdsAvailable && mPrerollAdsReady)
				{
					boolean bShowPreroll = false;
					
					try
					{
						String strPackageName = context.getPackageName();
						ApplicationInfo app = context.getPackageManager().getApplicationInfo(strPackageName, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
						if (app.metaData != null)
						{
							bShowPreroll = app.metaData.getBoolean("fgl.show_preroll_interstitial", false);
						}
					}
					catch (Exception e)
					{
					}
					
					if (bShowPreroll)
					{
						Intent i = new Intent();
						i.putExtra("command", "showAd");
						FGLReceiver.receive(context, i);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception in showPrerollAd: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads only channels that are in auto mode, match adType (Any matches all) and have no
	 * ready ad, and only while ads aren't suspended. Example: adType Helper with a helper ad
	 * already ready loads nothing.
	 */
	static void autoLoadRewardedAds(Activity activity, RewardNetwork.ChannelType adType)
	{
		synchronized(mSync)
		{
			if (areAdsSuspended(activity) == false)
			{
				if (mAutoSuccessAdReady == false && mAutoLoadSuccessAds && (adType == RewardNetwork.ChannelType.Any || adType == RewardNetwork.ChannelType.Success))
				{
					Log.d(TAG,"autoLoadRewardedAds: success ad ready: " + mAutoSuccessAdReady + ", auto load: " + mAutoLoadSuccessAds);

					// reset the ad status for the current session
					mSuccessRewardedAdReady.clear();
					mSuccessRewardedAdUnavailable.clear();

					try
					{
						Log.d(TAG, "auto-load success ad");
						RewardNetworkManager.getInstance(activity).loadSuccessAd(activity, mAutoSuccessAchievement, mAutoSuccessReward, mAutoSuccessGameGUI);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception executing loadSuccessAd:" + e.toString());
						e.printStackTrace();
					}
				}
				
				if (mAutoHelperAdReady == false && mAutoLoadHelperAds && (adType == RewardNetwork.ChannelType.Any || adType == RewardNetwork.ChannelType.Helper))
				{
					Log.d(TAG,"autoLoadRewardedAds: helper ad ready: " + mAutoHelperAdReady + ", auto load: " + mAutoLoadHelperAds);

					// reset the ad status for the current session
					mHelperRewardedAdReady.clear();
					mHelperRewardedAdUnavailable.clear();

					try
					{
						Log.d(TAG, "auto-load helper ad");
						RewardNetworkManager.getInstance(activity).loadHelperAd(activity, mAutoHelperCaption, mAutoHelperEnticement, mAutoHelperReward, mAutoHelperButton, mAutoHelperGameGUI);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception executing loadHelperAd:" + e.toString());
						e.printStackTrace();
					}
				}
				
				if (mAutoNeutralAdReady == false && mAutoLoadNeutralAds && (adType == RewardNetwork.ChannelType.Any || adType == RewardNetwork.ChannelType.Neutral))
				{
					Log.d(TAG,"mAutoNeutralAdReady: neutral ad ready: " + mAutoNeutralAdReady + ", auto load: " + mAutoLoadNeutralAds);

					// reset the ad status for the current session
					mNeutralRewardedAdReady.clear();
					mNeutralRewardedAdUnavailable.clear();

					try
					{
						Log.d(TAG, "auto-load neutral ad");
						RewardNetworkManager.getInstance(activity).loadNeutralAd(activity, mAutoNeutralCaption, mAutoNeutralBody, mAutoNeutralGameGUI);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception executing loadNeutralAd:" + e.toString());
						e.printStackTrace();
					}
				}
			}
		}		
	}

	/**
	 * Schedules a single run two minutes out, only when a channel is in auto mode. The task
	 * doesn't reschedule itself, so another reload needs this to be called again.
	 */
	static void startAutoLoadTimer(Activity activity)
	{
		synchronized(mSync)
		{
			if (mAutoLoadSuccessAds || mAutoLoadHelperAds || mAutoLoadNeutralAds)
			{
				stopAutoLoadTimer(activity);
				Log.d(TAG, "start auto-load timer");
				mAutoLoadTimer = new Timer();
				mAutoLoadTimer.schedule(new AutoLoadRewardedAdsTask(activity), 120000L);
			}
		}
	}

	/**
	 * Cancelling also ends the timer's thread, so a new timer is made on each start.
	 */
	static void stopAutoLoadTimer(Activity activity)
	{
		synchronized(mSync)
		{
			if (mAutoLoadTimer != null)
			{
				mAutoLoadTimer.cancel();
				mAutoLoadTimer = null;
			}
		}
	}
	
	/**
	 * Runs on the Timer thread; the timestamp lets onStart keep the two-minute rhythm after a
	 * stop.
	 */
	static class LegacyAchievementTask extends TimerTask
	{
		public void run()
		{
			Log.d(TAG, "legacy timer achievement fired");
			synchronized (mSync)
			{
				// record achievement time and always report next achievement after 2 minutes
				mLegacyAchievementTimestamp = System.currentTimeMillis();
				AchievementManager.reportAchievement("timer");
			}
		}
	}
	
	/**
	 * Runs on the Timer thread; autoLoadRewardedAds takes mSync itself.
	 */
	static class AutoLoadRewardedAdsTask extends TimerTask
	{
		private Activity mActivity = null;
		
		AutoLoadRewardedAdsTask(Activity activity)
		{
			mActivity = activity;
		}
		
		public void run()
		{
			Log.d(TAG, "refresh timer fired");
			FGLReceiver.autoLoadRewardedAds(mActivity, RewardNetwork.ChannelType.Any);
		}
	}
	
	/**
	 * One-shot task 30 s after the automatic display. It removes both views only if they are still
	 * marked as auto-showing.
	 */
	static class AutoRemoveAFViewTask extends TimerTask
	{
		private Activity mActivity = null;
		
		AutoRemoveAFViewTask(Activity activity)
		{
			mActivity = activity;
		}
		
		public void run()
		{
			Log.d(TAG, "actually free games view removal timer fired");
			// This task is the timer's only one, so its thread ends with it.
			mAutoRemoveActuallyFreeViewTimer.cancel();
			if (mActuallyFreeViewAutoShowing && mActivity != null)
			{
				mActuallyFreeViewAutoShowing = false;
				try
				{
					removeActuallyFreeView(mActivity);
					removePushSignupView(mActivity);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
	
	/**
	 * Installed by onCreate around the window's original callback. Every call is forwarded
	 * unchanged; only touches are also shown to CommandShowAdHandler first.
	 */
	public static class AdsorbWindowCallback implements Window.Callback
	{
		private Window.Callback mAppWindowCallback = null;
		
		public AdsorbWindowCallback(Window.Callback appWindowCallback)
		{
			mAppWindowCallback = appWindowCallback;
		}

		public boolean dispatchTouchEvent(MotionEvent event)
		{
			// The handler sees each touch before the app, and its result is ignored, so the app's
			// handling is unchanged.
			CommandShowAdHandler.dispatchTouchEvent(event);
			return(mAppWindowCallback.dispatchTouchEvent(event));
		}

		@SuppressLint("NewApi")
		public boolean dispatchGenericMotionEvent(MotionEvent event)
		{
			return(mAppWindowCallback.dispatchGenericMotionEvent(event));
		}

		public boolean dispatchKeyEvent(KeyEvent event)
		{
			return(mAppWindowCallback.dispatchKeyEvent(event));
		}
		
    	@SuppressLint("NewApi")
		public boolean dispatchKeyShortcutEvent(KeyEvent event)
		{
			return(mAppWindowCallback.dispatchKeyShortcutEvent(event));
		}

		public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
		{
			return(mAppWindowCallback.dispatchPopulateAccessibilityEvent(event));
		}

		public boolean dispatchTrackballEvent(MotionEvent event)
		{
			return(mAppWindowCallback.dispatchTrackballEvent(event));
		}

		@SuppressLint("NewApi")
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback)
		{
			return(mAppWindowCallback.onWindowStartingActionMode(callback));
		}
    	
		@SuppressLint("NewApi")
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type)
		{
			return(mAppWindowCallback.onWindowStartingActionMode(callback, type));
		}

		@SuppressLint("NewApi")
		public void onActionModeStarted(ActionMode event)
		{
			mAppWindowCallback.onActionModeStarted(event);
		}

		@SuppressLint("NewApi")
		public void onActionModeFinished(ActionMode event)
		{
			mAppWindowCallback.onActionModeFinished(event);
		}

		public void onAttachedToWindow()
		{
			mAppWindowCallback.onAttachedToWindow();
		}

		@SuppressLint("MissingSuperCall")
		@Override
		public void onDetachedFromWindow()
		{
			mAppWindowCallback.onDetachedFromWindow();
		}

		public void onContentChanged()
		{
			mAppWindowCallback.onContentChanged();
		}

		public boolean onCreatePanelMenu(int featureId, Menu menu)
		{
			return(mAppWindowCallback.onCreatePanelMenu(featureId, menu));
		}

		public View onCreatePanelView(int featureId)
		{
			return(mAppWindowCallback.onCreatePanelView(featureId));
		}

		public boolean onMenuItemSelected(int featureId, MenuItem item)
		{
			return(mAppWindowCallback.onMenuItemSelected(featureId, item));
		}

		public boolean onMenuOpened(int featureId, Menu menu)
		{
			return(mAppWindowCallback.onMenuOpened(featureId, menu));
		}

		public void onPanelClosed(int featureId, Menu menu)
		{
			mAppWindowCallback.onPanelClosed(featureId, menu);
		}

		public boolean onPreparePanel(int featureId, View v, Menu menu)
		{
			return(mAppWindowCallback.onPreparePanel(featureId, v, menu));
		}

		public boolean onSearchRequested()
		{
			return(mAppWindowCallback.onSearchRequested());
		}

		@SuppressLint("NewApi")
		public boolean onSearchRequested(SearchEvent searchEvent)
		{
			return(mAppWindowCallback.onSearchRequested(searchEvent));
		}

		public void onWindowAttributesChanged(WindowManager.LayoutParams params)
		{
			mAppWindowCallback.onWindowAttributesChanged(params);
		}

		public void onWindowFocusChanged(boolean hasFocus)
		{
			mAppWindowCallback.onWindowFocusChanged(hasFocus);
		}
	}
}
