/*
 * Contract for a rewarded-ad network with three channels: Success, Helper and Neutral. A host
 * registers a `RewardNetworkListener`, passes Activity lifecycle events through, loads an ad for a
 * channel and later shows it with a tag. The describing methods report the network's name and, per
 * channel, whether it draws its own GUI, plus its tags and type.
 */
package com.sysafen.sdk.showRewarded;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public interface RewardNetwork {
    
    /**
     * `None` and `Any` sit beside the three real channels and are only accepted by the describing
     * methods.
     */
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
    void loadSuccessAd(Activity activity, String strAchievement, String strReward, boolean useGameGUI);
    /**
     * Only the Helper load also takes an enticement text and a button label.
     */
    void loadHelperAd(Activity activity, String strCaption, String strEnticeText, String strReward, String strButtonLabel, boolean useGameGUI);
    void loadNeutralAd(Activity activity, String strCaption, String strBody, boolean useGameGUI);

    // Display ad
    void showSuccessAd(Activity activity, String tag);
    void showHelperAd(Activity activity, String tag);
    void showNeutralAd(Activity activity, String tag);

    // Describe ad network provider
    String name();
    /**
     * Answers per channel, so one network may draw its own UI for one channel and not for another.
     */
    boolean providesGUI(ChannelType channel);
    String tags(ChannelType channel);
    String type(ChannelType channel);
 }
