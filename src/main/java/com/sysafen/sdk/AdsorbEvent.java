/*
 * Routes impressions and session events to one process-wide SessionTracker, queueing them until
 * that tracker exists. On its first call, onCreate starts a background thread that reads the
 * "fgl.market" manifest value and the advertising ID, using "unknown" for either when it is
 * missing. That thread then creates the session and publishes it under mSync. Until then,
 * logImpression and logSessionEvent append to the two queues, which SessionImpressionEventListener
 * replays and clears when the tracker reports an impression ID. Follow-up events go straight to
 * the ImpressionTracker that a logImpression call returns, and getAddress is a standalone
 * reverse-geocoding helper.
 */
package com.sysafen.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.adsorb.tracking.SessionTracker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Manager for Adsorb events
// - log the events to the SessionTracker
// - delay impression loggings until the session is initialized
public class AdsorbEvent {

	private static final String TAG = "FGLSDK::AdsorbEvent";

	// Impressions
	public static final String IMPRESSION_NEWSLETTER = "newsletter";
	public static final String IMPRESSION_SUSPEND_ADS = "suspend_ads";
	public static final String IMPRESSION_RESUME_ADS = "resume_ads";
	public static final String IMPRESSION_RATING = "rating";
	public static final String IMPRESSION_START_SESSION = "start_game";
	public static final String IMPRESSION_END_SESSION = "exit_game";
	
	public static final String IMPRESSION_INSTALL = "install";
	public static final String IMPRESSION_GET_NETWORKS_LIST = "get_networks_list";
	
	public static final String IMPRESSION_MOREGAMES = "more_games";
	public static final String IMPRESSION_MOREGAMES_WALL = "more_games_wall";
	public static final String IMPRESSION_ACTUALLY_FREE_GAMES = "actually_free_games";
	
	public static final String IMPRESSION_PUSH_NOTIFICATION = "push_notification";
	public static final String IMPRESSION_LOCAL_NOTIFICATION = "local_notification";
	public static final String IMPRESSION_GAME_EVENT = "game_event";
	
	// Events
	public static final String EVENT_HELPER_PRESENT = "helper_display_present";
	public static final String EVENT_HELPER_SHOW_SUCCESS = "helper_display_success";
	public static final String EVENT_HELPER_SHOW_FAIL = "helper_display_fail";
	public static final String EVENT_HELPER_GRANT = "helper_grant";
	public static final String EVENT_RATING_DECLINE = "rating_decline";
	public static final String EVENT_RATING_ACCEPT = "rating_accept";
	public static final String EVENT_MORE_GAMES_CLOSE = "moregames_close";
	public static final String EVENT_MORE_GAMES_CLICK = "moregames_click";
	public static final String EVENT_NETWORKS_LIST_SUCCESS = "networks_list_success";
	public static final String EVENT_NETWORKS_LIST_FAIL = "networks_list_fail";
	public static final String EVENT_REWARD_PRESENT = "reward_display_present";
	public static final String EVENT_REWARD_SHOW_SUCCESS = "reward_display_success";
	public static final String EVENT_REWARD_SHOW_FAIL = "reward_display_fail";
	public static final String EVENT_REWARD_GRANT = "reward_grant";
	public static final String EVENT_NEUTRAL_PRESENT = "neutral_display_present";
	public static final String EVENT_NEUTRAL_SHOW_SUCCESS = "neutral_display_success";
	public static final String EVENT_NEUTRAL_SHOW_FAIL = "neutral_display_fail";
	public static final String EVENT_NEUTRAL_GRANT = "neutral_grant";
	public static final String EVENT_ADS_SHOW_SUCCESS = "ad_display_success";
	public static final String EVENT_ADS_SHOW_FAIL = "ad_display_fail";
	public static final String EVENT_ADS_CLICK = "ad_click";

	public static final String EVENT_MULTIPLAYER_GAME_STARTED = "game_started";
	public static final String EVENT_MULTIPLAYER_COMPLETE_GAME = "complete_game";
	public static final String EVENT_MULTIPLAYER_GAME_ENDED = "game_ended";
	public static final String EVENT_MULTIPLAYER_FORFEIT_GAME = "forfeit_game";

	/**
	 * Holds every argument of a logImpression call made before the session exists. The two- and
	 * three-argument overloads store "impression" as the event and null for the fields they lack.
	 */
	static class QueuedImpression {
		String mEventName;
		String mSlotName;
		String mNetwork;
		String mParam;
		String mMeta;
		public QueuedImpression(String eventName, String slotName, String network, String param, String meta) {
			mEventName = eventName;
			mSlotName = slotName;
			mNetwork = network;
			mParam = param;
			mMeta = meta;
		}

		/**
		 * Does nothing while mSessionTracker is null, and the tracker it gets back is discarded,
		 * so replayed impressions can't carry follow-up events; the branches only choose the log
		 * text.
		 */
		public void log() {
			if (mSessionTracker != null) {
				if (mEventName != null) {
					if (mNetwork != null) {
						Log.d(TAG, "log delayed impression with event " + mEventName + " and slot " + mSlotName + " for network " + mNetwork);
					}
					else {
						Log.d(TAG, "log delayed impression with event " + mEventName + " and slot " + mSlotName);
					}
				}
				else {
					if (mNetwork != null) {
						Log.d(TAG, "log delayed impression with slot " + mSlotName + " for network " + mNetwork);
					}
					else {
						Log.d(TAG, "log delayed impression with slot " + mSlotName);
					}
				}
				mSessionTracker.logImpression(mEventName, mSlotName, mNetwork, mParam, mMeta);
			}
		}
	}

	/**
	 * Same replay pattern, for logSessionEvent calls made before the session exists.
	 */
	static class QueuedSessionEvent {
		private String mEvent;
		private String mParam;

		public QueuedSessionEvent(String event, String param) {
			mEvent = event;
			mParam = param;
		}

		public void log() {
			if (mSessionTracker != null) {
				Log.d(TAG, "log delayed session event " + mEvent + " with param " + mParam);
				mSessionTracker.logEvent(mEvent, mParam);
			}
		}
	}

	// Object used as a synchronized guard
	static Object mSync = new Object();

	// Session tracker
	static SessionTracker mSessionTracker;

	// List of the impressions that take place before the session is created
	static ArrayList<QueuedImpression> mQueuedImpressions = new ArrayList<>();
	
	// List of the session events that take place before the session is created
	static ArrayList<QueuedSessionEvent> mQueuedSessionEvents = new ArrayList<>();
	
	// Flag to know if we've already initialized
	static boolean mInitialized;

	// Listener on the impression sent events
	static class SessionImpressionEventListener implements ImpressionTracker.ImpressionEventListener {
		/**
		 * Replays all queued impressions before any queued session event, each list in the order
		 * it was filled, then empties both so nothing is sent twice.
		 */
		@Override
		public void onImpressionIdReceived() {
			Log.d(TAG, "session ID received, flush delayed impressions and sevents");
			for (QueuedImpression imp : mQueuedImpressions) {
				imp.log();
			}
			// Clear queued impressions
			mQueuedImpressions.clear();
			// Flush any session event
			for (QueuedSessionEvent sEvent : mQueuedSessionEvents) {
				sEvent.log();
			}
			// Clear queued events
			mQueuedSessionEvents.clear();
		}
	}

	// Creates the session on the first call
	public static void onCreate(final Context context) {
		Log.d(TAG, "onCreate");
		// Only the first call starts the thread, so the context passed then is the one the session
		// keeps using.
		if (!mInitialized) {
			mInitialized = true;
			// Initialize session on a background thread
			Thread t = new Thread() {
				public void run() {
					// prepare gives this thread a Looper, and the loop() call at the end blocks,
					// keeping the thread alive to handle messages after the session is built.
					Looper.prepare();

					// Get metadata and ID
					String strMarket = null;
					try {
						// GET_META_DATA is what fills metaData; a missing bundle, a missing key or
						// a NameNotFoundException all end with the market set to "unknown".
						ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
						Bundle bundle = app.metaData;
						if (bundle != null) {
							strMarket = bundle.getString("fgl.market");
						}
						
					}
					catch (PackageManager.NameNotFoundException e) {
					}
					if (strMarket == null) {
						strMarket = "unknown";
					}

					// Get the advertising ID (note: this can return null with exceptions)
					String advertisingID = null;
					try {
						// getAdvertisingIdInfo is a blocking call that throws on the main thread;
						// here any exception leaves the ID null, and it is then sent as "unknown".
						advertisingID = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
					}
					catch (Exception e) {
						Log.d(TAG, "exception getting advertising ID: " + e.toString());
						advertisingID = null;
					}
					
					// Create the session
					try {
						if (advertisingID == null)
							advertisingID = "unknown";
						// The session is built outside the lock and only published inside it, so
						// logging calls don't wait on creation. If creation throws, the tracker
						// stays null and every later impression and session event keeps being
						// queued.
						Log.d(TAG, "initialize session");
						// On initialise la session
						SessionTracker tmpSession = SessionTracker.createNewSession(context, context.getPackageName(), advertisingID, strMarket, new SessionImpressionEventListener());
						synchronized (mSync) {
							mSessionTracker = tmpSession;
						}
					}
					catch (Exception e) {
						Log.d(TAG, "exception calling SessionTracker.createNewSession: " + e.toString());
					}
					Looper.loop();

				}
			};
			t.start();
		}
	}
	/**
	 * The null check and the send-or-queue step share one mSync block, so each call either reaches
	 * the published tracker or lands in the queue.
	 */
	public static void logSessionEvent(String event, String param) {
		synchronized (mSync) {
			if (mSessionTracker != null) {
				Log.d(TAG, "log session event " + event + " with param " + param);
				mSessionTracker.logEvent(event, param);
			}
			else {
				mQueuedSessionEvents.add(new QueuedSessionEvent(event, param));
			}
		}
	}
	
	// Impression with network
	public static ImpressionTracker logImpression(String slot, String network) {
		// Returns the tracker for follow-up logEvent calls, or null when the impression was
		// queued; param and meta are sent as null.
		ImpressionTracker ret = null;
		synchronized (mSync) {
			if (mSessionTracker != null) {
				if (network != null) {
					Log.d(TAG, "log impression with slot " + slot + " for network " + network);
				}
				else {
					Log.d(TAG, "log impression with slot " + slot);
				}
				ret = mSessionTracker.logImpression("impression", slot, network, null, null);
			}
			else {
				mQueuedImpressions.add(new QueuedImpression("impression", slot, network, null, null));
			}
		}
		return ret;
	}

	// Impression with network and param
	public static ImpressionTracker logImpression(String slot, String network, String param) {
		// Like the two-argument form but with param; when network is null the log line omits
		// param, though param is still sent.
		ImpressionTracker ret = null;
		synchronized (mSync) {
			if (mSessionTracker != null) {
				if (network != null) {
					Log.d(TAG, "log impression with slot " + slot + " for network " + network + " and param " + param);
				}
				else {
					Log.d(TAG, "log impression with slot " + slot);
				}
				ret = mSessionTracker.logImpression("impression", slot, network, param, null);
			}
			else {
				mQueuedImpressions.add(new QueuedImpression("impression", slot, network, param, null));
			}
		}
		return ret;
	}

	// Impression with both event name and slot/placement/network
	public static ImpressionTracker logImpression(String eventName, String slot, String network, String param, String meta) {
		// The caller picks the event name here, where the other overloads always use "impression",
		// and may attach meta.
		ImpressionTracker ret = null;
		synchronized (mSync) {
			if (mSessionTracker != null) {
				if (network != null) {
					Log.d(TAG, "log impression with event " + eventName + " and slot " + slot + " for network " + network);
				}
				else {
					Log.d(TAG, "log impression with event " + eventName + " and slot " + slot);
				}
				ret = mSessionTracker.logImpression(eventName, slot, network, param, meta);
			}
			else {
				mQueuedImpressions.add(new QueuedImpression(eventName, slot, network, param, meta));
			}
		}
		return ret;
	}

	/**
	 * A null tracker, as returned for a queued impression, makes this a silent no-op.
	 */
	public static void logEvent(ImpressionTracker impressionTracker, String event) {
		if (impressionTracker != null) {
			Log.d(TAG, "log event " + event + " following impression for network " + impressionTracker.getNetwork());
			impressionTracker.logEvent(event);
		}
	}
	/**
	 * A null param falls back to the one-argument logEvent instead of passing null on.
	 */
	public static void logEvent(ImpressionTracker impressionTracker, String event, String param) {
		if (impressionTracker != null) {
			if (param != null) {
				Log.d(TAG, "log event " + event + " (" + param + ") following impression for network " + impressionTracker.getNetwork());
				impressionTracker.logEvent(event, param);
			}
			else {
				Log.d(TAG, "log event " + event + " following impression for network " + impressionTracker.getNetwork());
				impressionTracker.logEvent(event);
			}
		}
	}

	/**
	 * Reverse-geocodes a point to "locality, country", passing locX as latitude and locY as
	 * longitude to Geocoder.getFromLocation, which can block on a network lookup.
	 */
	public static String getAddress(double locX, double locY,Context context) {
		String result = "Unavailable";
		// The suffix tells the failures apart: (1) no Geocoder, (3) no match, (0) an exception;
		// the initial "Unavailable" is always replaced.
		if (Geocoder.isPresent()) {
			try {
				Geocoder gc = new Geocoder(context, Locale.getDefault());
				List<Address> addr = gc.getFromLocation(locX, locY, 1);
				StringBuilder sb = new StringBuilder();
				if (addr != null && addr.size() > 0) {
					Address address = addr.get(0);
					// A null locality or country is appended as the text "null", giving for
					// example "null, Canada".
					sb.append(address.getLocality()).append(", ");
					sb.append(address.getCountryName());
					result = sb.toString();
				}
				else {
					result = "Unavailable(3)";
				}
			}
			catch (Exception e) {
				result = "Unavailable (0)";
				Log.e("MyAPP", "Reverse geo lookup failed", e);
			}
		}
		else {
			result = "Unavailable (1)";
		}
		
		return result;

	}

}
