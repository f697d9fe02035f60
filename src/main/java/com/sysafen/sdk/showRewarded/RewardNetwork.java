package com.sysafen.sdk.showRewarded;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Common contract for rewarded-video providers. Each load and show method targets one channel
 * (Success, Helper or Neutral). Outcomes are reported through the listener passed to setListener.
 */
public interface RewardNetwork {
    
    enum ChannelType {None, Any, Success, Helper, Neutral};

    void setListener(RewardNetworkListener l);
    
    // Activity lifecycle hooks
    void onCreate(Activity activity);
    boolean onBackPressed(Activity activity);

    void onResume(Activity activity);
    void onPause(Activity activity);
    void onDestroy(Activity activity);

    void onConfigurationChanged(Activity activity, Configuration newConfig);
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);

    // Load ad
    void loadSuccessAd(Activity activity, String gameID, String tags, boolean debugMode);
    /**
     * Only the Helper load also takes media types and an orientation.
     */
    void loadHelperAd(Activity activity, String gameID, String tags, String mediaTypes, String orientation, boolean debugMode);
    void loadNeutralAd(Activity activity, String gameID, String tags, boolean debugMode);

    // Display ad
    void showSuccessAd(Activity activity, String filterName);
    void showHelperAd(Activity activity, String filterName);
    void showNeutralAd(Activity activity, String filterName);

    // Describe ad network provider
    String name();
    boolean providesGUI(ChannelType channel);
    String tags(ChannelType channel);
    String type(ChannelType channel);
 }
