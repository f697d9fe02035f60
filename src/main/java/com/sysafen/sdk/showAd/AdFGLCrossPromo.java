/*
 * Routes interstitial requests to the shared CrossPromoClient singleton and relays results to the
 * AdShowBase hooks. showAd shows an ad only when the client reports one ready; otherwise it fails
 * at once. The static onAd methods are entry points for reporting opening, dismissal and failure
 * back. init only logs, and no impression tracker is kept.
 */
package com.sysafen.sdk.showAd;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.sysafen.sdk.crosspromo.CrossPromoClient;

public class AdFGLCrossPromo extends AdShowBase
{
    private static final String TAG = "FGLSDK::AdFGLCrossPromo";

    public static void init(Context context)
    {
        Log.d(TAG, "init: " + context.getPackageName());
    }
    
    public static void showAd(Context context)
    {
        Log.d(TAG, "showAd");
        // Stored first so that adFailed and adShowing report against this activity.
        adActivity = (Activity)context;
        
        if (CrossPromoClient.getInstance().isAdReady())
        {
            CrossPromoClient.getInstance().showAdWithActivity();
        }
        else
        {
            Log.d(TAG, "no ad");
            adFailed();
        }
    }
    
    public static void onAdOpened(Context activity)
    {
        Log.d(TAG, "onAdOpened");
        // adShowing reports to the activity saved by the last showAd, not to the one passed in
        // here.
        adShowing();
    }
    
    public static void onAdSucceeded(Context activity)
    {
        Log.d(TAG, "onAdSucceeded");
        // Unlike the other hooks, the dismissal is reported with the context passed in.
        adSucceeded(activity);
    }
    
    public static void onAdFailed(Context activity)
    {
        Log.d(TAG, "onAdFailed");
        adFailed();
    }
}
