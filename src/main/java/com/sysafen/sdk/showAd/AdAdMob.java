/*
 * Wraps one Google Mobile Ads interstitial behind static init and showAd calls, which share the ad
 * object, two flags and an impression tracker. init reads the ad unit id from the app's manifest
 * meta-data, attaches a listener and requests the first load. showAd initializes on demand, opens
 * a tracker, and shows the ad only when one is loaded. The listener callbacks report to the
 * AdShowBase hooks and log events against the current tracker, then clear it, so each tracker
 * covers one showing attempt. After an ad closes, a new load is requested so the next showAd can
 * succeed.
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdAdMob extends AdShowBase
{
    private static final String TAG = "FGLSDK::AdAdmob";
    
    /**
     * Created only when an ad unit id is found. It stays null otherwise, which is why showAd
     * checks isReady before touching it.
     */
    static InterstitialAd mInterstitial;
    static String adUnitId;
    /**
     * Set at the end of the first init even when no id was found, so later calls do not repeat the
     * lookup.
     */
    static Boolean isInitialized = false;
    /**
     * True once the interstitial exists and its first load was requested. It does not mean an ad
     * is loaded; showAd checks that separately with isLoaded.
     */
    static Boolean isReady = false;
    /**
     * Tracker for the current showAd attempt. showAd sets it, and the callback that ends the
     * attempt (failure or close) resets it to null.
     */
    static ImpressionTracker impressionTracker = null;
    
    public static void init(Context context)
    {
        Log.d(TAG, "init: " + context.getPackageName());
        
        // Precondition: the context must be an Activity, or this cast throws ClassCastException
        // before any setup happens.
        adActivity = (Activity)context;
        
        if (!isInitialized)
        {
            try
            {
                // Without GET_META_DATA metaData would be null. Any failure, including missing
                // meta-data, leaves adUnitId null.
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                adUnitId = app.metaData.getString("fgl.admob.ad_unit_id");
            }
            catch (Exception e)
            {
            }
            
            if (adUnitId != null)
            {
                mInterstitial = new InterstitialAd(context);
                mInterstitial.setAdUnitId(adUnitId);
                
                //Handler for ad data
                mInterstitial.setAdListener(new AdListener()
                {
                    @Override public void onAdLoaded()
                    {
                        Log.d(TAG, "onAdLoaded");
                        // Readiness is reported without a tracker event, because loads happen
                        // outside any show attempt.
                        adReceived(adActivity);
                    }
                    @Override public void onAdFailedToLoad(int errorCode)
                    {
                        Log.d(TAG, "onAdFailedToLoad - " + errorCode);
                        // Load failures also go through adFailed. The tracker is then cleared so
                        // the next showAd starts a fresh one.
                        adFailed();
                        AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", "ErrorCode: " + errorCode);
                        impressionTracker = null;
                    }
                    @Override public void onAdClosed()
                    {
                        Log.d(TAG, "onAdClosed");
                        // A close is the successful end of a showing and is reported as a
                        // dismissal through adSucceeded.
                        adSucceeded(adActivity);
                        impressionTracker = null;
                        
                        // Preloads the next interstitial right after this one is dismissed, so a
                        // later showAd finds one loaded.
                        AdRequest adRequest = new AdRequest.Builder().build();
                        mInterstitial.loadAd(adRequest);
                    }
                    @Override public void onAdOpened()
                    {
                        Log.d(TAG, "onAdOpened");
                        adShowing();
                        AdsorbEvent.logEvent(impressionTracker, "ad_display_success");
                    }
                    @Override public void onAdLeftApplication()
                    {
                        Log.d(TAG, "onAdLeftApplication");
                        AdsorbEvent.logEvent(impressionTracker, "ad_click");
                        // Each click that leaves the app also passes 0.01 to
                        // PurchaseManager.reportAdIncome for the stored activity.
                        PurchaseManager.reportAdIncome(adActivity, 0.01);
                    }
                });
                
                //Now, request load
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitial.loadAd(adRequest);
                
                isReady = true;
            }
            else
            {
                Log.e(TAG, "AdMob: must provide a Ad Unit Id in the manifest");
            }
            
            isInitialized = true;
        }
    }
    
    public static void showAd(Context context)
    {
        Log.d(TAG, "showAd");
        
        if (!isInitialized)
            init(context);
        // A new tracker is opened on every call, before the readiness check, so the failure branch
        // logs against it too.
        impressionTracker = AdsorbEvent.logImpression("interstitial", "admob");

        // Replaced before showing so that the listener callbacks and AdShowBase hooks use the
        // activity from the latest call.
        adActivity = (Activity)context;
        
        // isReady is tested first so mInterstitial is not dereferenced when no ad unit id was
        // configured.
        if (isReady && mInterstitial.isLoaded())
        {
            mInterstitial.show();
        }
        else
        {
            Log.d(TAG, "onAdFailedToLoad - Not Loaded");
            
            adFailed();
            AdsorbEvent.logEvent(impressionTracker, "ad_display_fail", "Not Loaded");
            impressionTracker = null;
            
            // A load that failed is requested again, so a later showAd can find it loaded.
            if (isReady)
                mInterstitial.loadAd(new AdRequest.Builder().build());
        }
    }
}
