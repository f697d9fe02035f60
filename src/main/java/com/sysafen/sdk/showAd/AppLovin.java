/*
 * Shows an AppLovin interstitial ad. `init` reads the `applovin.sdk.key` meta-data entry from the
 * app's manifest, at most once and under a shared lock, and starts the AppLovin SDK only when that
 * entry exists. `showAd` initializes lazily and opens an impression tracker. It then either
 * reports failure at once or builds a dialog whose load, display and click listeners pass each
 * stage to the base-class hooks and log events against that tracker. The static flags, dialog and
 * tracker are shared by every call, and the tracker is cleared after a failure or once the ad is
 * hidden.
 */
package com.sysafen.sdk.showAd;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.purchase.PurchaseManager;

public class AppLovin extends AdShowBase{
	private static final String TAG = "FGLSDK::AppLovin";
	
	/**
	 * Replaced by a fresh dialog on every configured `showAd` call.
	 */
	static AppLovinInterstitialAdDialog adDialog;
	
	/**
	 * Set true after the first `init` even when the key is missing, so a missing key is never
	 * looked up again; `isReady` is true only if the key was found.
	 */
	static Boolean isInitialized = false;
	static Boolean isReady = false;
	/**
	 * Belongs to the most recent `showAd` call; a second call before `adHidden` overwrites it, and
	 * later callbacks then log against the newer tracker.
	 */
	static ImpressionTracker impressionTracker = null;
	

	public static void init(Context activity) {
		Log.d(TAG, "init");
		// Assigned before the lock on every call, even after initialization; the cast throws
		// `ClassCastException` if the `Context` is not an `Activity`.
		adActivity = (Activity)activity;
		// The lock object belongs to `FGLReceiver`, and the flag is rechecked inside it, so two
		// concurrent callers initialize the SDK only once.
		synchronized(FGLReceiver.mSync) {
			if (!isInitialized) {
				String key = null;
				try {
					// Any failure here, including a null `metaData` bundle when the manifest has
					// no meta-data, is swallowed and leaves `key` null, which takes the
					// not-configured branch.
					ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
					key = ai.metaData.getString("applovin.sdk.key");
				} catch (Exception e) {
				}
				// Only the presence of the key decides readiness; its value is not passed to
				// `initializeSdk` here.
				if (key != null) {
					Log.d(TAG, "initialize");
					AppLovinSdk.initializeSdk(adActivity);
					isReady = true;
				} else {
					Log.d(TAG, "not configured");
				}
				isInitialized = true;
			}
		}
	}
	
	public static void showAd(Context activity) {
		Log.d(TAG, "showAd");

		// Unlocked fast check; `init` repeats it under the lock.
		if (!isInitialized) {
			init(activity);
		}

		// The tracker is opened before the readiness check, so even an unconfigured game logs an
		// impression that is immediately followed by an `ad_display_fail` event.
		impressionTracker = AdsorbEvent.logImpression("interstitial", "applovin");

		if (!isReady) {
			Log.d(TAG, "not configured for this game");
			adFailed();
			AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", "Not configured");
			impressionTracker = null;
		} else {
			adActivity = (Activity)activity;
			// The SDK instance is looked up with the application context, while the dialog itself
			// is tied to the activity.
			adDialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(adActivity.getApplicationContext()), adActivity);
			adDialog.setAdLoadListener(new AppLovinAdLoadListener() {
								
				@Override
				public void adReceived(AppLovinAd arg0) {
					Log.d(TAG, "adReceived");
					AppLovin.adReceived(adActivity);
				}
				
				@Override
				public void failedToReceiveAd(int arg0) {
					Log.d(TAG, "failedToReceiveAd");
					adFailed();
					// The integer error code from AppLovin is logged as its decimal string, e.g.
					// code 204 becomes "204".
					AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", String.valueOf(arg0));
					impressionTracker = null;
				}
			});

			adDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {

				@Override
				public void adDisplayed(AppLovinAd ad) {
					Log.d(TAG, "adDisplayed");
					adShowing();
					AdsorbEvent.logEvent(impressionTracker, "ad_display_success");
				}

				@Override
				public void adHidden(AppLovinAd ad) {
					Log.d(TAG, "adHidden");
					// Hiding the ad is treated as the successful end of the flow, after which the
					// tracker is released.
					adSucceeded(adActivity);
					impressionTracker = null;
				}
				
			});
			
			adDialog.setAdClickListener(new AppLovinAdClickListener(){

				@Override
				public void adClicked(AppLovinAd arg0) {
					Log.d(TAG, "adClicked");
					AdsorbEvent.logEvent(impressionTracker, "ad_click");
					// Every click reports the same fixed amount of 0.01 through `PurchaseManager`.
					PurchaseManager.reportAdIncome(adActivity, 0.01);
				}			
			});
			// Shown only after all three listeners are attached, so no load, display or click
			// callback is missed.
			adDialog.show();
		}
	};
}
