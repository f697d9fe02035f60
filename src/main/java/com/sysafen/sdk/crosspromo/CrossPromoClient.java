/*
 * Keeps one process-wide instance, whose state is changed on the main thread. onCreate reads the
 * feed URL from manifest meta-data, and loadFeed fetches the feed on the thread pool, filters it
 * with promotedApps and posts the list back to replace mFeed and mApps. From that list, prepareAd
 * and prepareOverlay each pick an app through readAppImages, which downloads images off the main
 * thread and walks forward, wrapping around, past apps whose images fail. The interstitial runs as
 * CrossPromoActivity, and its view callbacks move it to the next app. Clicks record the package
 * and its coins in shared preferences, and onResume grants those coins once the package is
 * installed.
 */
package com.sysafen.sdk.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.showAd.AdFGLCrossPromo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cross-promotion of the maker's other games: the feed named by the manifest meta-data
 * fgl.adsorb.crosspromo_feed, the wall of more games, the cross-promo interstitial and the ad
 * overlay. State changes happen on the UI thread; the feed and its images are read off it.
 */
public class CrossPromoClient implements CrossPromoAdViewListener
{
	private static final String TAG = "FGLSDK::CrossPromoClient";
	/**
	 * Preference key holding a JSON object that maps each clicked package name to the coins it is
	 * worth, for example {"com.example.game":50}.
	 */
	private static final String TRACKED_APPS_KEY = "adsorb_crosspromo_tracked_apps";

	static CrossPromoClient mInstance = null;

	final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The activity last passed to onCreate or onResume. It is null after that activity is
	 * destroyed, and then isAdReady, showMoreGames and showAdOverlay refuse to act.
	 */
	Activity mActivity = null;
	JSONObject mFeed = new JSONObject();
	/**
	 * Replaced whole when a feed loads and never edited in place, so a background reader keeps a
	 * consistent list.
	 */
	List<JSONObject> mApps = new ArrayList<JSONObject>();

	// the interstitial: the app it promotes and its images, once read
	int mAdIndex = 0;
	/**
	 * Set only once both images have been read. isAdReady needs all three fields plus an activity.
	 */
	JSONObject mAdApp = null;
	byte[] mAdIcon = null;
	byte[] mAdPromo = null;
	/**
	 * Created when the interstitial is shown and cleared when its view closes or fails, so later
	 * view events are logged against the impression of the ad on screen.
	 */
	ImpressionTracker mImpressionTracker = null;

	// the overlay: the app it shows, its promo image and the view, while shown
	int mOverlayIndex = 0;
	JSONObject mOverlayApp = null;
	byte[] mOverlayPromo = null;
	ImageView mOverlayView = null;

	public static synchronized CrossPromoClient getInstance()
	{
		if (mInstance == null)
			mInstance = new CrossPromoClient();
		return mInstance;
	}

	public static void onCreate(Activity activity)
	{
		CrossPromoClient client = getInstance();
		client.mActivity = activity;
		String feedUrl = null;
		try
		{
			ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			feedUrl = ai.metaData.getString("fgl.adsorb.crosspromo_feed");
		}
		catch (Exception e)
		{
		}
		if (feedUrl != null)
			client.loadFeed(feedUrl);
		else
			Log.d(TAG, "no cross-promotion feed configured");
	}

	public static void onResume(Activity activity)
	{
		CrossPromoClient client = getInstance();
		client.mActivity = activity;
		// Checked on every resume, so coins for a game installed while this one was in the
		// background are granted on return.
		client.grantInstalledApps();
	}

	public static void onDestroy(Activity activity)
	{
		CrossPromoClient client = getInstance();
		// Only the current activity clears state. If a newer activity has already taken over
		// through onResume, its overlay and reference are kept.
		if (client.mActivity == activity)
		{
			client.removeOverlay();
			client.mActivity = null;
		}
	}

	public JSONObject getJSONFeed()
	{
		return mFeed;
	}

	public boolean isAdReady()
	{
		// Also needs a live activity, so after onDestroy no interstitial is offered, even when its
		// images are loaded.
		return mActivity != null && mAdApp != null && mAdIcon != null && mAdPromo != null;
	}

	public void showAdWithActivity()
	{
		Log.d(TAG, "showAdWithActivity");
		try
		{
			mImpressionTracker = AdsorbEvent.logImpression("interstitial", "fgl_crosspromo");
			Intent intent = new Intent(mActivity, CrossPromoActivity.class);
			intent.putExtra("json", mAdApp.toString());
			intent.putExtra("coins", mAdApp.optInt("coins", 0));
			intent.putExtra("icon", mAdIcon);
			intent.putExtra("promo", mAdPromo);
			intent.putExtra("rotation", mActivity.getRequestedOrientation());
			mActivity.startActivity(intent);
		}
		catch (Exception e)
		{
			// Any exception here, such as one from starting the activity, is reported as a display
			// failure and the impression is dropped. The interstitial is not advanced to another
			// app.
			Log.d(TAG, "exception in showAdWithActivity: " + e.toString());
			AdsorbEvent.logEvent(mImpressionTracker, "ad_display_fail", e.toString());
			mImpressionTracker = null;
			AdFGLCrossPromo.onAdFailed(mActivity);
		}
	}

	public boolean showMoreGames()
	{
		JSONArray featured = mFeed.optJSONArray("featured"), all = mFeed.optJSONArray("all");
		// Shows the wall only when an activity exists and at least one of the featured and all
		// arrays is non-empty. The raw feed is checked, so apps that are already installed still
		// count.
		if (mActivity == null || (featured == null || featured.length() == 0) && (all == null || all.length() == 0))
			return false;
		try
		{
			Intent intent = new Intent(mActivity, CrossPromoWallActivity.class);
			intent.putExtra("rotation", mActivity.getRequestedOrientation());
			mActivity.startActivity(intent);
			return true;
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception in showMoreGames: " + e.toString());
			return false;
		}
	}

	/**
	 * Remembers an app that the player went to install, so that its coins are granted once it is
	 * installed.
	 */
	public void trackInstalledApp(JSONObject app)
	{
		try
		{
			SharedPreferences prefs = mActivity.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
			JSONObject tracked = new JSONObject(prefs.getString(TRACKED_APPS_KEY, "{}"));
			// Keyed by package name, so clicking the same app twice keeps one entry with the
			// latest coin value. An app without packagename throws, and the error is only logged.
			tracked.put(app.getString("packagename"), app.optInt("coins", 0));
			prefs.edit().putString(TRACKED_APPS_KEY, tracked.toString()).commit();
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception in trackInstalledApp: " + e.toString());
		}
	}

	void grantInstalledApps()
	{
		try
		{
			SharedPreferences prefs = mActivity.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
			JSONObject tracked = new JSONObject(prefs.getString(TRACKED_APPS_KEY, "{}"));
			Iterator<String> packages = tracked.keys();
			boolean bChanged = false;
			while (packages.hasNext())
			{
				String packageName = packages.next();
				if (isInstalled(mActivity, packageName))
				{
					int coins = tracked.getInt(packageName);
					Log.d(TAG, packageName + " installed, grant " + coins + " coins");
					// Removing through the iterator drops the package from the saved map, so its
					// coins are granted once. Entries with 0 coins are dropped without a grant.
					packages.remove();
					bChanged = true;
					if (coins > 0)
						FGLReceiver.onVirtualCurrencyGranted(mActivity, coins);
				}
			}
			if (bChanged)
				prefs.edit().putString(TRACKED_APPS_KEY, tracked.toString()).commit();
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception in grantInstalledApps: " + e.toString());
		}
	}

	/**
	 * Puts the overlay's promo image over the activity's content, in the rectangle with corners
	 * (x1, y1) and (x2, y2) given as fractions of the content's size.
	 */
	public void showAdOverlay(float x1, float y1, float x2, float y2, int duration, boolean debug)
	{
		Log.d(TAG, "showAdOverlay");
		if (mActivity == null || mOverlayPromo == null)
			return;
		removeOverlay();
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		int width = content.getWidth();
		int height = content.getHeight();
		// The corners may come in either order. With x1 0.75, x2 0.25 and a content width of 800,
		// the view is (int)(0.5 × 800) = 400 pixels wide with a left margin of 200. Content that
		// has not been laid out has size 0, which gives a view of no size.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (Math.abs(x2 - x1) * width), (int) (Math.abs(y2 - y1) * height), Gravity.LEFT | Gravity.TOP);
		params.leftMargin = (int) (Math.min(x1, x2) * width);
		params.topMargin = (int) (Math.min(y1, y2) * height);

		mOverlayView = new ImageView(mActivity);
		mOverlayView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mOverlayView.setImageBitmap(BitmapFactory.decodeByteArray(mOverlayPromo, 0, mOverlayPromo.length));
		if (debug)
		{
			GradientDrawable outline = new GradientDrawable();
			outline.setStroke(4, Color.RED);
			mOverlayView.setBackground(outline);
			mOverlayView.setPadding(4, 4, 4, 4);
		}
		final JSONObject app = mOverlayApp;
		mOverlayView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AdsorbEvent.logEvent(AdsorbEvent.logImpression("overlay", "fgl_crosspromo"), "ad_click");
				openInstallLink(app);
			}
		});
		content.addView(mOverlayView, params);
		fade(mOverlayView, 0.0f, 1.0f, duration);
	}

	public void advanceAdOverlay()
	{
		Log.d(TAG, "advanceAdOverlay");
		// prepareOverlay wraps the index with modulo, so advancing past the last app returns to
		// the first. With no apps, the call is skipped.
		if (!mApps.isEmpty())
			prepareOverlay(mOverlayIndex + 1);
	}

	public void hideAdOverlay(int duration)
	{
		Log.d(TAG, "hideAdOverlay");
		final ImageView view = mOverlayView;
		if (view == null)
			return;
		mOverlayView = null;
		fade(view, 1.0f, 0.0f, duration).setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				mHandler.post(new Runnable()
				{
					public void run()
					{
						((ViewGroup) view.getParent()).removeView(view);
					}
				});
			}
		});
	}

	@Override
	public void onViewClosed(CrossPromoAdView adView)
	{
		Log.d(TAG, "onViewClosed");
		// Closing ends the impression, counts as a successful show and moves the interstitial on
		// to the next app.
		mImpressionTracker = null;
		AdFGLCrossPromo.onAdSucceeded(mActivity);
		prepareAd(mAdIndex + 1);
	}

	@Override
	public void onAdOpened(CrossPromoAdView adView, JSONObject ad)
	{
		Log.d(TAG, "onAdOpened");
		AdsorbEvent.logEvent(mImpressionTracker, "ad_display_success");
		AdFGLCrossPromo.onAdOpened(mActivity);
	}

	@Override
	public void onAdClicked(CrossPromoAdView adView, JSONObject ad)
	{
		Log.d(TAG, "onAdClicked");
		AdsorbEvent.logEvent(mImpressionTracker, "ad_click");
		trackInstalledApp(ad);
	}

	@Override
	public void onAdFailed(CrossPromoAdView adView)
	{
		Log.d(TAG, "onAdFailed");
		AdsorbEvent.logEvent(mImpressionTracker, "ad_display_fail", "view");
		mImpressionTracker = null;
		AdFGLCrossPromo.onAdFailed(mActivity);
		// A failed view also moves on, so the next prepared interstitial is for a different app
		// unless only one app's images can be read.
		prepareAd(mAdIndex + 1);
	}

	/**
	 * Reads the feed off the UI thread, then prepares the interstitial and the overlay from its
	 * first apps.
	 */
	void loadFeed(final String feedUrl)
	{
		final Context context = mActivity.getApplicationContext();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					// The feed is decoded as UTF-8. Any network or JSON error is only logged and
					// leaves the previous feed and apps in place.
					final JSONObject feed = new JSONObject(new String(read(feedUrl), "UTF-8"));
					final List<JSONObject> apps = promotedApps(context, feed);
					Log.d(TAG, "feed read, " + apps.size() + " apps to promote");
					mHandler.post(new Runnable()
					{
						public void run()
						{
							mFeed = feed;
							mApps = apps;
							prepareAd(0);
							prepareOverlay(0);
						}
					});
				}
				catch (Exception e)
				{
					Log.d(TAG, "exception reading the feed: " + e.toString());
				}
			}
		});
	}

	/**
	 * The apps to promote: neither installed nor this game, featured ones first by feature_index,
	 * then the others, each once.
	 */
	static List<JSONObject> promotedApps(Context context, JSONObject feed)
	{
		List<JSONObject> featured = new ArrayList<JSONObject>();
		List<JSONObject> all = new ArrayList<JSONObject>();
		addApps(context, feed.optJSONArray("featured"), featured);
		// Collections.sort is stable, so featured apps with an equal feature_index, or with none
		// (read as 1), keep their feed order. For example, indexes 3, none, 0 sort to 0, none, 3.
		Collections.sort(featured, new Comparator<JSONObject>()
		{
			public int compare(JSONObject o1, JSONObject o2)
			{
				return Integer.compare(o1.optInt("feature_index", 1), o2.optInt("feature_index", 1));
			}
		});
		addApps(context, feed.optJSONArray("all"), all);
		List<JSONObject> apps = new ArrayList<JSONObject>();
		List<String> packages = new ArrayList<String>();
		// Featured apps come first, then all. A package already taken is skipped, so an app listed
		// in both arrays keeps its featured position.
		for (List<JSONObject> list : new List[] { featured, all })
		{
			for (JSONObject app : list)
			{
				String packageName = app.optString("packagename");
				if (!packages.contains(packageName))
				{
					packages.add(packageName);
					apps.add(app);
				}
			}
		}
		return apps;
	}

	static void addApps(Context context, JSONArray feedApps, List<JSONObject> apps)
	{
		for (int i = 0; feedApps != null && i < feedApps.length(); i++)
		{
			JSONObject app = feedApps.optJSONObject(i);
			String packageName = (app != null ? app.optString("packagename", null) : null);
			// Skips entries that are not objects, entries without packagename, the game's own
			// package (compared case-insensitively) and packages the package manager finds
			// installed.
			if (packageName != null && !packageName.equalsIgnoreCase(context.getPackageName()) && !isInstalled(context, packageName))
				apps.add(app);
		}
	}

	static boolean isInstalled(Context context, String packageName)
	{
		try
		{
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * Hands an app to promote and its images, read off the UI thread, back to the UI thread; app is
	 * null when no app's images could be read.
	 */
	interface AppImagesListener
	{
		void onAppImages(int appIndex, JSONObject app, byte[][] images);
	}

	/**
	 * Reads the images named by keys for the app at index, or for the next app whose images can be
	 * read, and hands them to the listener on the UI thread.
	 */
	void readAppImages(final int index, final String[] keys, final AppImagesListener listener)
	{
		// Captured now, so the background loop keeps using this list even if loadFeed swaps mApps
		// in the meantime.
		final List<JSONObject> apps = mApps;
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
		{
			public void run()
			{
				int appIndex = -1;
				JSONObject app = null;
				byte[][] images = new byte[keys.length][];
				// Tries each app at most once, starting at index and wrapping. With 3 apps and
				// index 4 it tries 1, 2, then 0. With no apps the loop never runs, and the
				// listener gets index -1 and a null app.
				for (int i = 0; app == null && i < apps.size(); i++)
				{
					appIndex = (index + i) % apps.size();
					try
					{
						// One failed image rejects the whole app. Images already read for it stay
						// in the array until the next app's reads overwrite them.
						for (int k = 0; k < keys.length; k++)
							images[k] = read(apps.get(appIndex).getString(keys[k]));
						app = apps.get(appIndex);
					}
					catch (Exception e)
					{
						Log.d(TAG, "exception reading the images of " + apps.get(appIndex).optString("packagename") + ": " + e.toString());
					}
				}
				final int finalIndex = appIndex;
				final JSONObject finalApp = app;
				final byte[][] finalImages = images;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onAppImages(finalIndex, finalApp, finalImages);
					}
				});
			}
		});
	}

	/**
	 * Prepares the interstitial from the app at index, or the next one whose icon and promo image
	 * can be read.
	 */
	void prepareAd(int index)
	{
		// Cleared first, so isAdReady is false while the new images load.
		mAdApp = null;
		mAdIcon = null;
		mAdPromo = null;
		readAppImages(index, new String[] { "icon", "promo" }, new AppImagesListener()
		{
			public void onAppImages(int appIndex, JSONObject app, byte[][] images)
			{
				// When no app's images load, the fields stay cleared and mAdIndex keeps its old
				// value.
				if (app != null)
				{
					mAdIndex = appIndex;
					mAdApp = app;
					mAdIcon = images[0];
					mAdPromo = images[1];
					Log.d(TAG, "interstitial ready for " + app.optString("packagename"));
				}
			}
		});
	}

	/**
	 * Prepares the overlay from the app at index, or the next one that has a promo image, shows
	 * it in place of the current one, and reports whether an overlay is ready.
	 */
	void prepareOverlay(int index)
	{
		readAppImages(index, new String[] { "promo" }, new AppImagesListener()
		{
			public void onAppImages(int appIndex, JSONObject app, byte[][] images)
			{
				// Unlike prepareAd, a failed read here clears the overlay app and image, so
				// showAdOverlay does nothing until a later prepare succeeds.
				mOverlayIndex = appIndex;
				mOverlayApp = app;
				mOverlayPromo = (app != null ? images[0] : null);
				if (app != null && mOverlayView != null)
					mOverlayView.setImageBitmap(BitmapFactory.decodeByteArray(mOverlayPromo, 0, mOverlayPromo.length));
				// Each prepare reports ready or unavailable to the game, but only while an
				// activity is known.
				if (mActivity != null && app != null)
					FGLReceiver.onAdOverlayReady(mActivity);
				else if (mActivity != null)
					FGLReceiver.onAdOverlayUnavailable(mActivity);
			}
		});
	}

	void removeOverlay()
	{
		if (mOverlayView != null)
		{
			((ViewGroup) mOverlayView.getParent()).removeView(mOverlayView);
			mOverlayView = null;
		}
	}

	static Animation fade(View view, float from, float to, int duration)
	{
		Animation animation = new AlphaAnimation(from, to);
		animation.setDuration(duration);
		// Fill-after keeps the end alpha once the animation finishes. A faded-in overlay stays
		// opaque, and a faded-out one stays invisible until it is removed.
		animation.setFillAfter(true);
		view.startAnimation(animation);
		return animation;
	}

	/**
	 * Opens the app's store page, on Amazon's store for an amazon build when the feed gives its
	 * link, and remembers the app for its coins.
	 */
	void openInstallLink(JSONObject app)
	{
		try
		{
			trackInstalledApp(app);
			String market = null;
			ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null)
				market = ai.metaData.getString("fgl.market");
			// install_link_amazon is used only when the fgl.market meta-data is "amazon" and the
			// feed has that key. Otherwise install_link is read, and if it is missing the call
			// throws and the error is only logged.
			String link = ("amazon".equals(market) && app.has("install_link_amazon")) ? app.getString("install_link_amazon") : app.getString("install_link");
			// Rewrites the two web store prefixes to their app URI schemes and keeps the query
			// that follows. Links with any other prefix pass unchanged.
			link = link.replace("https://play.google.com/store/apps/details?", "market://details?").replace("http://www.amazon.com/gp/mas/dl/android?", "amzn://apps/android?");
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		catch (Exception e)
		{
			Log.d(TAG, "exception opening the install link: " + e.toString());
		}
	}

	static byte[] read(String url) throws Exception
	{
		InputStream in = new URL(url).openStream();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int nRead;
			while ((nRead = in.read(buffer)) > 0)
				out.write(buffer, 0, nRead);
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
}
