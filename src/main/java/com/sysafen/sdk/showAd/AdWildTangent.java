/*
 * Shows interstitials through a Google Mobile Ads PublisherInterstitialAd, using static init and
 * showAd calls that share flags and one impression tracker. init reads an ad unit id from manifest
 * meta-data, attaches a listener that forwards to the AdShowBase hooks, and starts the first load.
 * Every load request carries extras built by buildNetworkExtras, including the reload after a
 * close and after a failed show. Those extras hold the install source, partner values read from
 * two content providers, and version codes of two companion packages, each falling back to "na"
 * when unavailable.
 */
package com.sysafen.sdk.showAd;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.purchase.PurchaseManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public class AdWildTangent extends AdShowBase
{
    private static final String TAG = "FGLSDK::AdWildTangent";
    
    /**
     * Assigned only when an ad unit id is present. Its use is guarded by m_ready.
     */
    private static PublisherInterstitialAd m_interstitial;
    private static Boolean m_initialized = false;
    private static Boolean m_ready = false;
    private static ImpressionTracker m_impressionTracker;
    
    public static void init(Context context)
    {
        Log.d(TAG, "init: " + context.getPackageName());
        
        adActivity = (Activity)context;
        
        if (!m_initialized)
        {
            String adUnitId = null;
            // Marked initialized before the meta-data is read, so a setup that throws is not
            // retried on later calls.
            m_initialized = true;
            try
            {
                // GET_META_DATA is needed so the ad unit id can be read.
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                adUnitId = app.metaData.getString("fgl.wildtangent.ad_unit_id");
            }
            catch (Exception e)
            {
            }
            
            if (adUnitId != null)
            {
                // Any exception while creating the ad or requesting the first load is logged and
                // leaves m_ready false. showAd then takes its failure branch.
                try
                {
                    Log.d(TAG, "initialize");
                    m_interstitial = new PublisherInterstitialAd(adActivity);
                    m_interstitial.setAdUnitId(adUnitId);
                    
                    //Handler for ad data
                    m_interstitial.setAdListener(new AdListener()
                    {
                        @Override public void onAdLoaded()
                        {
                            Log.d(TAG, "onAdLoaded");
                            adReceived(adActivity);
                        }
                        @Override public void onAdFailedToLoad(int errorCode)
                        {
                            Log.d(TAG, "onAdFailedToLoad - " + errorCode);
                            adFailed();
                            // The tracker is cleared after a load failure so the next showAd opens
                            // a fresh one.
                            AdsorbEvent.logEvent(m_impressionTracker, "ad_display_fail", "ErrorCode: " + errorCode);
                            m_impressionTracker = null;
                        }
                        @Override public void onAdClosed()
                        {
                            Log.d(TAG, "onAdClosed");
                            adSucceeded(adActivity);
                            m_impressionTracker = null;
                            
                            // The reload builds its extras again, so installer and partner values
                            // are re-read on each request.
                            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addNetworkExtras(buildNetworkExtras(adActivity)).build();
                            m_interstitial.loadAd(adRequest);
                        }
                        @Override public void onAdOpened()
                        {
                            Log.d(TAG, "onAdOpened");
                            adShowing();
                            AdsorbEvent.logEvent(m_impressionTracker, "ad_display_success");
                        }
                        @Override public void onAdLeftApplication()
                        {
                            Log.d(TAG, "onAdLeftApplication");
                            AdsorbEvent.logEvent(m_impressionTracker, "ad_click");
                            // Each click that leaves the app passes 0.01 to
                            // PurchaseManager.reportAdIncome for the stored activity.
                            PurchaseManager.reportAdIncome(adActivity, 0.01);
                        }
                    });
                    
                    //Now, request load
                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addNetworkExtras(buildNetworkExtras(adActivity)).build();
                    m_interstitial.loadAd(adRequest);
                    
                    m_ready = true;
                }
                catch (Exception e)
                {
                    Log.e(TAG, "error initializing ads: " + e.toString());
                    e.printStackTrace();
                }
            }
            else
            {
                Log.d(TAG, "not configured");
            }
        }
    }
    
    public static void showAd(Context context)
    {
        Log.d(TAG, "showAd");
        
        if (!m_initialized)
            init(context);
        // Opened before the readiness check, so the failure branch below also logs against it.
        m_impressionTracker = AdsorbEvent.logImpression("interstitial", "wildtangent");
        
        adActivity = (Activity)context;
        
        // m_ready is tested first so that m_interstitial is not dereferenced when setup did not
        // finish.
        if (m_ready && m_interstitial.isLoaded())
        {
            m_interstitial.show();
        }
        else
        {
            Log.d(TAG, "onAdFailedToLoad - Not Loaded");
            
            adFailed();
            AdsorbEvent.logEvent(m_impressionTracker, "ad_display_fail", "Not Loaded");
            m_impressionTracker = null;
            
            // A load that failed is requested again, so a later showAd can find it loaded.
            if (m_ready)
                m_interstitial.loadAd(new PublisherAdRequest.Builder().addNetworkExtras(buildNetworkExtras(adActivity)).build());
        }
    }
    
    private static NetworkExtras buildNetworkExtras(Context context)
    {
        // Stays null if any step below throws, and that null is what the load requests receive.
        AdMobExtras extras = null;
        try
        {
            String packageName = context.getPackageName();
            
            String isrc = context.getPackageManager().getInstallerPackageName(packageName);
            // A null or empty installer name is normalized to "na", which the wti rule below
            // relies on.
            if (isrc == null || isrc.isEmpty())
                isrc = "na";
            
            // Each partner value comes from a content provider and is "na" when that provider is
            // absent or empty.
            String dp = getPartner("com.wildtangent.android.provider.propertyprovider", context);
            String ap = getPartner("com.ampsvc.providers.propertyprovider", context);
            
            Bundle bundle = new Bundle();
            bundle.putString("agsv", getPackageVersion("com.wildtangent.android", context));
            bundle.putString("ampv", getPackageVersion("com.ampsvc.android", context));
            bundle.putString("ap", ap);
            bundle.putString("dp", dp);
            bundle.putString("isrc", isrc);
            bundle.putString("pkg", packageName);
            // Example: installer "na" with dp "abc" and ap "na" gives "true". Any installer other
            // than "na" gives "false", whatever the partner values are.
            bundle.putString("wti", isrc.equals("na") && (!dp.equals("na") || !ap.equals("na")) ? "true" : "false");
            extras = new AdMobExtras(bundle);
        }
        catch (Exception e)
        {
        }
        
        return extras;
    }
    
    private static String getPartner(String authority, Context context)
    {
        try
        {
            // Queries the provider's "/dp" path for a single "dp" column and reads only the first
            // row.
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + authority + "/dp"), new String[] { "dp" }, null, null, null);
            
            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    return cursor.getString(cursor.getColumnIndex("dp"));
                }
            }
            finally
            {
                // The finally block closes the cursor even when the value is returned from inside
                // the try.
                if (cursor != null)
                    cursor.close();
            }
        }
        catch (Exception e)
        {
        }
        // Reached when the provider is missing, returns no rows, or any step throws.
        return "na";
    }
    
    private static String getPackageVersion(String packageName, Context context)
    {
        try
        {
            // Scans the installed-package list for an exact name match and returns its versionCode
            // as decimal text, so 42 becomes "42". No match or any exception gives "na".
            for (PackageInfo pkg : context.getPackageManager().getInstalledPackages(0))
            {
                if (pkg.packageName.equals(packageName))
                {
                    return Integer.toString(pkg.versionCode);
                }
            }
        }
        catch (Exception e)
        {
        }
        return "na";
    }
}
