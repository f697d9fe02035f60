/*
 * Connects the Heyzap SDK through static init and showAd calls that share two flags and one
 * impression tracker. init reads a publisher key from manifest meta-data and starts the SDK with a
 * status listener. That listener's callbacks forward to the AdShowBase hooks and log tracker
 * events. showAd initializes on demand, opens a tracker, and displays an interstitial only if the
 * SDK reports one available. Otherwise it requests a fetch and fails the current attempt; a later
 * onAvailable signals readiness through adReceived.
 */
package com.sysafen.sdk.showAd;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.purchase.PurchaseManager;
import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.InterstitialAd;

public class AdHeyzap extends AdShowBase
{
    private static final String TAG = "FGLSDK::AdHeyzap";
    
    /**
     * Set after the first init whether or not a key was found, so the lookup runs once.
     */
    static Boolean isInitialized = false;
    /**
     * True only after HeyzapAds.start was called with a key.
     */
    static Boolean isReady = false;
    static ImpressionTracker impressionTracker = null;
    
    public static void init(Context context)
    {
        Log.d(TAG, "init");
        
        if (!isInitialized)
        {
            String publisherKey = null;
            try
            {
                // Without a key Heyzap is never started.
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                publisherKey = app.metaData.getString("fgl.heyzap.publisher_key");
            }
            catch (Exception e)
            {
            }
            
            if (publisherKey != null)
            {
                // The shared adActivity is assigned here only when a key exists. Otherwise it
                // keeps whatever an earlier call stored.
                adActivity = (Activity)context;
                HeyzapAds.start(publisherKey, adActivity, 0, new HeyzapAds.OnStatusListener()
                                {
                    @Override public void onShow(String tag)
                    {
                        Log.d(TAG, "Ad Shown");
                        adShowing();
                        // Logged against the tracker that showAd opened for this attempt.
                        AdsorbEvent.logEvent(impressionTracker, "ad_display_success");
                    }
                    @Override public void onClick(String tag)
                    {
                        Log.d(TAG, "onClick");
                        AdsorbEvent.logEvent(impressionTracker, "ad_click");
                        // Each click passes 0.01 to PurchaseManager.reportAdIncome for the stored
                        // activity.
                        PurchaseManager.reportAdIncome(adActivity, 0.01);
                    }
                    @Override public void onHide(String tag)
                    {
                        Log.d(TAG, "onHide");
                        // Hiding the ad is the successful end of the attempt, so its tracker is
                        // cleared.
                        adSucceeded(adActivity);
                        impressionTracker = null;
                    }
                    @Override public void onFailedToShow(String tag)
                    {
                        Log.d(TAG, "Ad Failed To Show");
                        adFailed();
                        // The SDK's tag string is logged as the failure detail.
                        AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", tag);
                        impressionTracker = null;
                    }
                    @Override public void onFailedToFetch(String tag)
                    {
                        Log.d(TAG, "onFailedToFetch");
                        // A failed fetch ends an attempt the same way as a failed show, with the
                        // tag as the logged detail.
                        adFailed();
                        AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", tag);
                        impressionTracker = null;
                    }
                    @Override public void onAvailable(String tag)
                    {
                        Log.d(TAG, "onAvailable");
                        adReceived(adActivity);
                    }
                    // Audio start and finish are only logged; they do not affect ad state or
                    // tracking.
                    @Override public void onAudioStarted()
                    {
                        Log.d(TAG, "onAudioStarted");
                    }
                    @Override public void onAudioFinished()
                    {
                        Log.d(TAG, "onAudioFinished");
                    }
                });
                
                isReady = true;
            }
            else
            {
                Log.d(TAG, "not configured");
            }

            isInitialized = true;
        }
    }
    
    public static void showAd(Context context)
    {
        Log.d(TAG, "showAd");
        
        if (!isInitialized)
            init(context);
        // Opened before any check, so every exit path below logs against this tracker.
        impressionTracker = AdsorbEvent.logImpression("interstitial", "heyzap");
        
        if (isReady)
        {
            // Availability is asked of the SDK each time rather than tracked in a field here.
            if (InterstitialAd.isAvailable())
            {
                // The activity is replaced only when an ad is actually displayed.
                adActivity = (Activity)context;
                InterstitialAd.display(adActivity);
            }
            else
            {
                // Requests a fetch so that a later call may find an ad available. This attempt
                // still fails immediately.
                InterstitialAd.fetch();
                
                adFailed();
                AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", "Not configured");
                impressionTracker = null;
            }
        }
        else
        {
            Log.d(TAG, "not configured for this game");
            adFailed();
            AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", "Not configured");
            impressionTracker = null;
        }
    }
}
