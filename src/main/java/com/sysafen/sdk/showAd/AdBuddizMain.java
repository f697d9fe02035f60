/*
 * Drives the AdBuddiz interstitial library through static init and showAd entry points that share
 * two flags and one impression tracker. init reads a publisher key from manifest meta-data, sets
 * it, starts ad caching and installs a delegate. The delegate's callbacks forward to the
 * AdShowBase hooks and log tracker events. showAd initializes on demand, opens a tracker, and
 * either asks AdBuddiz to show or, with no key configured, reports failure at once. The callback
 * that ends each attempt clears its tracker.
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
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;
import com.purplebrain.adbuddiz.sdk.AdBuddizLogLevel;

public class AdBuddizMain extends AdShowBase
{
    private static final String TAG = "FGLSDK::AdBuddizMain";
    
    /**
     * Set at the end of the first init even when no key was found, so the manifest is not read
     * again.
     */
    static Boolean isInitialized = false;
    /**
     * True once a key was set and the delegate installed. Whether an ad is actually cached is left
     * to AdBuddiz.showAd and the delegate's failure callback.
     */
    static Boolean isReady = false;
    static ImpressionTracker impressionTracker = null;
    
    public static void init(Context context)
    {
        Log.d(TAG, "init: " + context.getPackageName());
        
        adActivity = (Activity)context;
        
        if (!isInitialized)
        {
            // The log level is set before the key check, so it applies even when AdBuddiz stays
            // unconfigured.
            AdBuddiz.setLogLevel(AdBuddizLogLevel.Info);
            
            String publisherKey = null;
            try
            {
                // GET_META_DATA fills metaData; any failure leaves
                // publisherKey null.
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                publisherKey = app.metaData.getString("fgl.adbuddiz.publisher_key");
            }
            catch (Exception e)
            {
            }
            
            if (publisherKey != null)
            {
                AdBuddiz.setPublisherKey(publisherKey);
                // Caches with the activity stored above. didCacheAd later reports readiness
                // through adReceived.
                AdBuddiz.cacheAds(adActivity);
                
                AdBuddiz.setDelegate(new AdBuddizDelegate()
                {
                    @Override public void didCacheAd()
                    {
                        adReceived(adActivity);
                    }
                    @Override public void didShowAd()
                    {
                        Log.d(TAG, "didShowAd");
                        adShowing();
                        AdsorbEvent.logEvent(impressionTracker, "ad_display_success");
                    }
                    @Override public void didFailToShowAd(AdBuddizError error)
                    {
                        // A failed display ends the attempt: it is reported through adFailed,
                        // logged with the error text, and its tracker is cleared.
                        Log.d(TAG, "Ad Failed To Load: " + error.toString());
                        adFailed();
                        AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", error.toString());
                        impressionTracker = null;
                    }
                    @Override public void didClick()
                    {
                        AdsorbEvent.logEvent(impressionTracker, "ad_click");
                        // Each click passes 0.01 to PurchaseManager.reportAdIncome for the stored
                        // activity.
                        PurchaseManager.reportAdIncome(adActivity, 0.01);
                    }
                    @Override public void didHideAd()
                    {
                        Log.d(TAG, "didHideAd");
                        // Hiding the ad is the successful end of an attempt, reported through
                        // adSucceeded.
                        adSucceeded(adActivity);
                        impressionTracker = null;
                    }
                });
                
                isReady = true;
            }
            else
            {
                Log.e(TAG, "publisher key not found in the manifest");
            }
            
            isInitialized = true;
        }
    }
    
    public static void showAd(Context context)
    {
        Log.d(TAG, "showAd");
        
        if (!isInitialized)
            init(context);

        // The tracker is opened before the readiness check, so even the not-configured branch
        // records an ad_display_fail.
        impressionTracker = AdsorbEvent.logImpression("interstitial", "adbuddiz");
        if (isReady)
        {
            // The activity is replaced only on this branch. On the failure branch, adFailed uses
            // whatever activity init or an earlier call stored.
            adActivity = (Activity)context;
            AdBuddiz.showAd(adActivity);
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
