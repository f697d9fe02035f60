/*
 * Provides the hooks that each network class calls to report ad lifecycle events outward.
 * Readiness and dismissal go to FGLReceiver with the given context. Showing and failure go to
 * CommandShowAdHandler with the stored adActivity.
 */
package com.sysafen.sdk.showAd;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.sysafen.sdk.FGLReceiver;

public class AdShowBase
{
    private static final String TAG = "FGLSDK::AdShowBase";
    
    /**
     * One static field shared by every subclass. It holds the activity stored by whichever
     * network's init or showAd ran last.
     */
    protected static Activity adActivity;
    
    protected static void adReceived(Context context)
    {
        Log.e(TAG, "Ad received");
        FGLReceiver.onInterstitialAdsReady(context);
    }
    
    protected static void adShowing()
    {
        Log.e(TAG, "Ad is now showing");
        CommandShowAdHandler.adShowing(adActivity);
    }
    
    protected static void adSucceeded(Context context)
    {
        Log.e(TAG, "Ad displayed");
        FGLReceiver.onInterstitialAdDismissed(context);
    }
    
    protected static void adFailed()
    {
        Log.e(TAG, "Ad failed to load");
        CommandShowAdHandler.adFailed(adActivity);
    }
}
