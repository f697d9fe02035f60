/*
 * Adapts the AppLovin incentivized interstitial to the RewardNetwork interface, serving three
 * reward channels (success, helper, neutral) from one shared preloaded ad. onCreate reads manifest
 * meta-data, initializes the SDK and starts a preload. Load methods then answer at once from the
 * cached preload state, or set a pending flag that reportInterstitialAsReady or
 * reportInterstitialAsUnavailable resolves later. A show method opens a confirmation dialog; on
 * accept it records the channel in m_showingAs and plays the ad, whose callbacks route listener
 * events and tracking by channel and start the next preload. Mutable state is read and written
 * under the shared FGLReceiver.mSync lock.
 */
package com.sysafen.sdk.showRewarded;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.purchase.PurchaseManager;
import com.sysafen.sdk.showAd.AppLovin;

import java.util.Map;

public class AppLovinRewardNetwork implements RewardNetwork {
    private final static String CLASS_TAG = "FGLSDK::AppLovinRewardNetwork";

    /**
     * Set once onCreate finds both manifest entries. Load methods gate on this flag, while show
     * methods gate on m_ready instead.
     */
    boolean m_configured;
    /**
     * True only after AppLovin.init returned without throwing. If init throws, m_configured stays
     * true but this stays false, so every show call fails while loads still park or answer.
     */
    boolean m_ready;
    /**
     * Holds the result of the latest finished preload and keeps that value while a new fetch is in
     * flight, which is why show methods also ask the ad object itself through isAdReadyToDisplay.
     */
    boolean m_interstitialReady;
    /**
     * False until the first preload reports back and never cleared afterwards; until then, load
     * requests are parked in the per-channel pending flags instead of being answered.
     */
    boolean m_interstitialStateKnown;
    /**
     * The activity captured in onCreate. Fetches and video playback always use it, even when a
     * show call passes a different activity for the dialog.
     */
    Activity m_activity;

    /**
     * Success-channel dialog strings, stored by loadSuccessAd with null replaced by an empty
     * string and read later by showSuccessAd.
     */
    String m_strSuccessAchievement;
    String m_strSuccessReward;
    boolean m_successVideoUsesGameGUI;
    /**
     * Each tag defaults to "short" and is not changed anywhere in this class; tags() returns it
     * for its channel.
     */
    String m_successTags = "short";
    /**
     * Set when loadSuccessAd arrives before any preload result; whichever report method runs next
     * clears it and answers the listener.
     */
    boolean m_successLoadPending;

    /**
     * Helper dialog strings: the caption, the reward spliced into a fixed body sentence, and the
     * button label are passed to the dialog.
     */
    String m_strHelperCaption;
    String m_strHelperEnticeText;
    String m_strHelperReward;
    String m_strHelperButtonLabel;
    boolean m_helperVideoUsesGameGUI;
    String m_helperTags = "short";
    boolean m_helperLoadPending;

    /**
     * Neutral dialog strings, passed to the dialog unchanged.
     */
    String m_strNeutralCaption;
    String m_strNeutralBody;
    boolean m_neutralVideoUsesGameGUI;
    String m_neutralTags = "short";
    boolean m_neutralLoadPending;

    RewardNetworkListener m_listener;

    /**
     * One tracker per channel, replaced on every load call of that channel; later display, fail
     * and grant events for that channel are logged against the most recent one.
     */
    ImpressionTracker m_successImpressionTracker = null;
    ImpressionTracker m_helperImpressionTracker = null;
    ImpressionTracker m_neutralImpressionTracker = null;
    
    /**
     * The channel whose video is playing. Ad callbacks route events by this field, and it is reset
     * to None on every new fetch; the reward callback uses the value it had when the show began.
     */
    ChannelType m_showingAs = ChannelType.None;
    
    /**
     * Recreated by each fetch and null until the first fetch runs on the UI thread; the show
     * methods' failure branch uses that to log "not configured" rather than "not ready".
     */
    AppLovinIncentivizedInterstitial m_interstitial = null;
    
    //
    // Configuration
    //

    @Override
    public String name() {
        // Also passed to AdsorbEvent.logImpression as the network name for every impression
        // tracker created here.
        return "applovin";
    }

    @Override
    public String type(ChannelType channel) {
        return "video";
    }

    @Override
    public boolean providesGUI(ChannelType channel) {
        // Returns the negation of the channel's useGameGUI flag from its last load. Any channel
        // other than Neutral or Helper, including None, falls through to the success flag.
        return (channel == ChannelType.Neutral ? !m_neutralVideoUsesGameGUI :
                channel == ChannelType.Helper ? !m_helperVideoUsesGameGUI :
                !m_successVideoUsesGameGUI);
    }

    @Override
    public String tags(ChannelType channel) {
        // Unlike providesGUI, an unrecognised channel such as None gets an empty string rather
        // than the success value.
        return (channel == ChannelType.Success ? m_successTags :
                channel == ChannelType.Helper ? m_helperTags :
                channel == ChannelType.Neutral ? m_neutralTags :
                "");
    }

    //
    // Lifecycle handlers
    //

    @Override
    public void onCreate(Activity activity) {
        Log.d(CLASS_TAG, "onCreate");

        String strSDKKey = null;
        boolean isRewardKeyPresent = false;
            
        // Both entries must be present. strSDKKey stays null if the lookup throws or the key is
        // absent, and Bundle.getBoolean yields false for a missing flag. A null metaData bundle
        // throws inside the try, is swallowed, and leaves the network unconfigured.
        try {
            ApplicationInfo aInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            Bundle bundle = aInfo.metaData;
            strSDKKey = bundle.getString("applovin.sdk.key");
            isRewardKeyPresent = bundle.getBoolean("fgl.applovin.rewarded");
        } catch (Exception ex) {
        }

        if (strSDKKey != null && isRewardKeyPresent) {
            // m_activity and m_configured are set before init is tried, so a throwing init leaves
            // load methods active but m_ready false.
            m_activity = activity;
            m_configured = true;
            Log.d(CLASS_TAG, "IDs found");

            //
            // Initialize AppLovin
            //

            try {
                Log.d(CLASS_TAG, "initialize AppLovin for rewarded videos");
                AppLovin.init(m_activity);

                // The preload itself runs on the UI thread, immediately if already there. Holding
                // the lock here orders m_ready against load or show calls on other threads.
                synchronized (FGLReceiver.mSync) {
                    m_ready = true;
                    Log.d(CLASS_TAG, "AppLovin initialized and ready");
                    
                    // Pre-fetch interstitial
                    doFetchInterstitial();
                }

            } catch (Exception ex) {
                Log.d(CLASS_TAG, "exception while initializing AppLovin: "+ex.toString());
            }
        } else {
            Log.d(CLASS_TAG, "missing SDK key or reward key, not configured");
        }
    }
    
    /**
     * Lifecycle hooks other than onCreate do nothing; the interstitial and its callbacks are left
     * as they are.
     */
    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }
    
    @Override
    public void onResume(Activity activity) {
    }
    
    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(CLASS_TAG, "onActivityResult");
    }

    @Override
    public boolean onBackPressed(Activity activity) {
        Log.d(CLASS_TAG, "onBackPressed");
        return false;
    }

    //
    // Ad management interface
    //

    @Override
    public void setListener(RewardNetworkListener listener) {
        // Stored without taking the lock. Every callback checks it for null, so events fired with
        // no listener are dropped. Parked loads are the exception: they are answered to whatever
        // listener is set when the preload reports.
        m_listener = listener;
    }

    @Override
    public void loadSuccessAd(Activity activity, String strAchievement,
            String strReward, boolean useGameGUI) {
        // Answers in one of three ways: unconfigured, immediately from the last preload result, or
        // deferred through m_successLoadPending. Each configured call creates a fresh impression
        // tracker, so two loads before a show log two impressions and tie later events to the
        // second tracker.
        synchronized (FGLReceiver.mSync) {
            if (m_configured && m_activity != null) {
                m_strSuccessAchievement = strAchievement;
                if (m_strSuccessAchievement == null) m_strSuccessAchievement = "";
                m_strSuccessReward = strReward;
                if (m_strSuccessReward == null) m_strSuccessReward = "";
                m_successVideoUsesGameGUI = useGameGUI;
                m_successImpressionTracker = AdsorbEvent.logImpression("rewarded", name());
                // Example: if the first preload already failed, the state is known but not ready.
                // The listener then gets successVideoUnavailable now, and the tracker logs
                // reward_display_fail with Unavailable.
                if (m_interstitialStateKnown) {
                    m_successLoadPending = false;
                    if (m_interstitialReady) {
                        Log.d(CLASS_TAG, "loadSuccessAd: video ready");
                        if (m_listener != null) m_listener.successVideoReady(this);
                    } else {
                        Log.d(CLASS_TAG, "loadSuccessAd: video not ready");
                        if (m_listener != null) m_listener.successVideoUnavailable(this);
                        AdsorbEvent.logEvent(m_successImpressionTracker, "reward_display_fail", "Unavailable");
                    }
                } else {
                    Log.d(CLASS_TAG, "wait on service to load success video");
                    // Repeated calls while waiting only keep the flag true, so the listener gets a
                    // single answer when the preload reports.
                    m_successLoadPending = true;
                }
            } else {
                //
                // No IDs available, we cannot show videos
                //
                if (m_listener != null) {
                    // This branch logs no tracker or fail event, and the caller hears nothing when
                    // no listener is set.
                    Log.d(CLASS_TAG, "loadSuccessAd: not configured");
                    m_listener.successVideoUnavailable(this);
                }
            }
        }
    }

    @Override
    public void showSuccessAd(Activity activity, final String tag) {
        synchronized (FGLReceiver.mSync) {
            // Every condition must hold: init finished, a preload reported ready, an ad object
            // exists and the SDK says it can display, and an activity is given for the dialog. Any
            // miss reports successVideoFailed at once.
            if (m_ready && m_interstitialStateKnown && m_interstitialReady && m_interstitial != null && m_interstitial.isAdReadyToDisplay() && activity != null) {
                final Activity finalActivity = activity;
    
                // The body embeds the reward text: a reward of "50 gems" gives "Want 50 gems?
                // Watch a short video and it is yours."
                AdsorbUtils.showRewardedAdDialog(finalActivity,
                        m_strSuccessAchievement, "Want "+m_strSuccessReward+"? Watch a short video and it is yours.", "Ok",
                        new Runnable() {
                            public void run() {
                                // The accept runnable takes the lock again because the dialog runs
                                // it later. m_showingAs must be set before showInterstitial, which
                                // copies it for the reward callback.
                                synchronized (FGLReceiver.mSync) {
                                    try {
                                        AdsorbEvent.logEvent(m_successImpressionTracker, "reward_display_present", tag);
                                        m_showingAs = ChannelType.Success;
                                        showInterstitial();
                                    } catch (Exception ex) {
                                        Log.d(CLASS_TAG, "showSuccessAd: exception attempting to show video: " + ex.toString());
                                        if (m_listener != null) m_listener.successVideoFailed(AppLovinRewardNetwork.this);
                                    }
                                }
                            }
                        },
                        new Runnable() {
                            public void run() {
                                // Declining in the dialog logs no tracker event and starts no
                                // refetch; the preloaded ad stays in place for the next show.
                                Log.e(CLASS_TAG, "user opted out");
                                if (m_listener != null) m_listener.successVideoFailed(AppLovinRewardNetwork.this);
                            }
                        },
                        m_successVideoUsesGameGUI
                        );
            } else {
                // m_interstitial is null when the network is unconfigured or before the first
                // fetch has run, so the log wording tells those cases apart from an existing ad
                // that is not ready.
                if (m_interstitial != null) {
                    Log.d(CLASS_TAG, "showSuccessAd: video not ready");
                } else {
                    Log.d(CLASS_TAG, "showSuccessAd: not configured");
                }
                if (m_listener != null) m_listener.successVideoFailed(AppLovinRewardNetwork.this);
            }
        }
    }

    @Override
    public void loadHelperAd(Activity activity, String strCaption,
            String strEnticeText, String strReward, String strButtonLabel,
            boolean useGameGUI) {
        // Uses the same three-way logic as loadSuccessAd, with the helper pending flag and tracker
        // and the helper_display_fail event.
        synchronized (FGLReceiver.mSync) {
            if (m_configured && m_activity != null) {
                m_strHelperCaption = strCaption;
                if (m_strHelperCaption == null) m_strHelperCaption = "";
                m_strHelperEnticeText = strEnticeText;
                if (m_strHelperEnticeText == null) m_strHelperEnticeText = "";
                m_strHelperReward = strReward;
                if (m_strHelperReward == null) m_strHelperReward = "";
                m_strHelperButtonLabel = strButtonLabel;
                if (m_strHelperButtonLabel == null) m_strHelperButtonLabel = "";
                m_helperVideoUsesGameGUI = useGameGUI;
                m_helperImpressionTracker = AdsorbEvent.logImpression("rewarded", name());
                if (m_interstitialStateKnown) {
                    m_helperLoadPending = false;
                    if (m_interstitialReady) {
                        Log.d(CLASS_TAG, "loadHelperAd: video ready");
                        if (m_listener != null) m_listener.helperVideoReady(this);
                    } else {
                        Log.d(CLASS_TAG, "loadHelperAd: video not ready");
                        if (m_listener != null) m_listener.helperVideoUnavailable(this);
                        AdsorbEvent.logEvent(m_helperImpressionTracker, "helper_display_fail", "Unavailable");
                    }
                } else {
                    Log.d(CLASS_TAG, "wait on service to load helper video");
                    m_helperLoadPending = true;
                }
            } else {
                //
                // No IDs available, we cannot show videos
                //
                if (m_listener != null) {
                    Log.d(CLASS_TAG, "loadHelperAd: not configured");
                    m_listener.helperVideoUnavailable(this);
                }
            }
        }
    }

    @Override
    public void showHelperAd(Activity activity, final String tag) {
        synchronized (FGLReceiver.mSync) {
            // Uses the same gate as showSuccessAd, but the button label comes from loadHelperAd
            // instead of a fixed "Ok".
            if (m_ready && m_interstitialStateKnown && m_interstitialReady && m_interstitial != null && m_interstitial.isAdReadyToDisplay() && activity != null) {
                final Activity finalActivity = activity;
    
                // Example: a reward of "3 hints" yields the body "Watch a short video and get 3
                // hints!".
                AdsorbUtils.showRewardedAdDialog(finalActivity,
                        m_strHelperCaption, "Watch a short video and get "+m_strHelperReward+"!", m_strHelperButtonLabel,
                        new Runnable() {
                            public void run() {
                                synchronized (FGLReceiver.mSync) {
                                    try {
                                        AdsorbEvent.logEvent(m_helperImpressionTracker, "helper_display_present", tag);
                                        m_showingAs = ChannelType.Helper;
                                        showInterstitial();
                                    } catch (Exception ex) {
                                        Log.d(CLASS_TAG, "showHelperAd: exception attempting to show video: " + ex.toString());
                                        if (m_listener != null) m_listener.helperVideoFailed(AppLovinRewardNetwork.this);
                                    }
                                }
                            }
                        },
                        new Runnable() {
                            public void run() {
                                Log.e(CLASS_TAG, "user opted out");
                                if (m_listener != null) m_listener.helperVideoFailed(AppLovinRewardNetwork.this);
                            }
                        },
                        m_helperVideoUsesGameGUI
                        );
                        
            } else {
                if (m_interstitial != null) {
                    Log.d(CLASS_TAG, "showHelperAd: video not ready");
                } else {
                    Log.d(CLASS_TAG, "showHelperAd: not configured");
                }
                if (m_listener != null) m_listener.helperVideoFailed(AppLovinRewardNetwork.this);
            }
        }
    }

    @Override
    public void loadNeutralAd(Activity activity, String strCaption,
            String strBody, boolean useGameGUI) {
        // Follows the other loads. The neutral channel keeps no reward text, so its dialog shows
        // the caption and body exactly as given.
        synchronized (FGLReceiver.mSync) {
            if (m_configured && m_activity != null) {
                m_strNeutralCaption = strCaption;
                if (m_strNeutralCaption == null) m_strNeutralCaption = "";
                m_strNeutralBody = strBody;
                if (m_strNeutralBody == null) m_strNeutralBody = "";
                m_neutralVideoUsesGameGUI = useGameGUI;
                m_neutralImpressionTracker = AdsorbEvent.logImpression("rewarded", name());
                if (m_interstitialStateKnown) {
                    m_neutralLoadPending = false;
                    if (m_interstitialReady) {
                        Log.d(CLASS_TAG, "loadNeutralAd: video ready");
                        if (m_listener != null) m_listener.neutralVideoReady(this);
                    } else {
                        Log.d(CLASS_TAG, "loadNeutralAd: video not ready");
                        if (m_listener != null) m_listener.neutralVideoUnavailable(this);
                        AdsorbEvent.logEvent(m_neutralImpressionTracker, "neutral_display_fail", "Unavailable");
                    }
                } else {
                    Log.d(CLASS_TAG, "wait on service to load neutral video");
                    m_neutralLoadPending = true;
                }
            } else {
                //
                // No IDs available, we cannot show videos
                //
                if (m_listener != null) {
                    Log.d(CLASS_TAG, "loadNeutralAd: not configured");
                    m_listener.neutralVideoUnavailable(this);
                }
            }
        }
    }

    @Override
    public void showNeutralAd(Activity activity, final String tag) {
        synchronized (FGLReceiver.mSync) {
            // Uses the same gate as the other shows; caption and body go to the dialog unchanged,
            // with a fixed "Ok" button.
            if (m_ready && m_interstitialStateKnown && m_interstitialReady && m_interstitial != null && m_interstitial.isAdReadyToDisplay() && activity != null) {
                final Activity finalActivity = activity;
    
                AdsorbUtils.showRewardedAdDialog(finalActivity,
                        m_strNeutralCaption, m_strNeutralBody, "Ok",
                        new Runnable() {
                            public void run() {
                                synchronized (FGLReceiver.mSync) {
                                    try {
                                        AdsorbEvent.logEvent(m_neutralImpressionTracker, "neutral_display_present", tag);
                                        m_showingAs = ChannelType.Neutral;
                                        showInterstitial();
                                    } catch (Exception ex) {
                                        Log.d(CLASS_TAG, "showNeutralAd: exception attempting to show video: " + ex.toString());
                                        if (m_listener != null) m_listener.neutralVideoFailed(AppLovinRewardNetwork.this);
                                    }
                                }
                            }
                        },
                        new Runnable() {
                            public void run() {
                                Log.e(CLASS_TAG, "user opted out");
                                if (m_listener != null) m_listener.neutralVideoFailed(AppLovinRewardNetwork.this);
                            }
                        },
                        m_neutralVideoUsesGameGUI
                        );
                        
            } else {
                if (m_interstitial != null) {
                    Log.d(CLASS_TAG, "showNeutralAd: video not ready");
                } else {
                    Log.d(CLASS_TAG, "showNeutralAd: not configured");
                }
                if (m_listener != null) m_listener.neutralVideoFailed(AppLovinRewardNetwork.this);
            }
        }
    }

    //
    // Internal methods
    //

    void doFetchInterstitial() {
        // Get ads from AppLovin
        m_activity.runOnUiThread(new Runnable() {
            // Runs from onCreate and after a shown ad is declined or its playback ends. These are
            // the only places this class starts a fetch, so a failed preload stays failed until
            // one of them runs again.
            public void run() {
                try {
                    Log.d(CLASS_TAG, "doFetchInterstitial");
                    synchronized (FGLReceiver.mSync) {
                        // A new interstitial replaces the old one here. Clearing m_showingAs first
                        // keeps the previous ad's other callbacks from being credited to a channel;
                        // its reward, which may be verified after playback ends, keeps its own.
                        m_showingAs = ChannelType.None;
                        // Each fetch creates a new interstitial object. Callbacks still running
                        // from the previous one reach the outer instance and keep using the shared
                        // fields.
                        m_interstitial = AppLovinIncentivizedInterstitial.create(m_activity);
                        // Load results arrive asynchronously and go through the report methods,
                        // which take the lock themselves.
                        m_interstitial.preload(new AppLovinAdLoadListener() {
                            @Override
                            public void adReceived(AppLovinAd appLovinAd) {
                                Log.d(CLASS_TAG, "adReceived");
                                reportInterstitialAsReady();
                            }
                            @Override
                            public void failedToReceiveAd(int errorCode) {
                                Log.d(CLASS_TAG, "failedToReceiveAd with error: "+errorCode);
                                reportInterstitialAsUnavailable();
                            }
                        });
                    }
                } catch (Exception ex) {
                    // A throwing create or preload counts as an unavailable ad, so parked loads
                    // still get an answer.
                    Log.d(CLASS_TAG, "exception in doFetchInterstitial:"+ex.toString());
                    reportInterstitialAsUnavailable();
                }
            }
        });
    }
    
    /**
     * Precondition: m_interstitial is non-null and m_showingAs is set; the show methods call this
     * under the lock from the dialog's accept runnable. The reward callback uses the local copy,
     * while decline and playback end read the live field.
     */
    void showInterstitial() {
        final ChannelType showingAs = m_showingAs;
        // Show AppLovin ads
        m_interstitial.show(m_activity, new AppLovinAdRewardListener() {
            @Override
            public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
                synchronized (FGLReceiver.mSync) {
                    // A reward verified for None is ignored. For each other channel, the listener
                    // is notified first, then the grant event is logged, then a fixed 0.05 is
                    // passed to PurchaseManager.reportAdIncome with the activity from onCreate.
                    switch (showingAs) {
                        case Success:
                            if (m_listener != null) m_listener.successVideoRewardGranted(AppLovinRewardNetwork.this);
                            AdsorbEvent.logEvent(m_successImpressionTracker, "reward_grant");
                            PurchaseManager.reportAdIncome(m_activity, 0.05);
                            break;
                        case Helper:
                            if (m_listener != null) m_listener.helperVideoRewardGranted(AppLovinRewardNetwork.this);
                            AdsorbEvent.logEvent(m_helperImpressionTracker, "helper_grant");
                            PurchaseManager.reportAdIncome(m_activity, 0.05);
                            break;
                        case Neutral:
                            if (m_listener != null) m_listener.neutralVideoRewardGranted(AppLovinRewardNetwork.this);
                            AdsorbEvent.logEvent(m_neutralImpressionTracker, "neutral_grant");
                            PurchaseManager.reportAdIncome(m_activity, 0.05);
                            break;
                        default:
                            break;
                    }
                }
            }
            @Override
            public void userOverQuota(AppLovinAd appLovinAd, Map map) {
                // Over-quota, rejected and failed-validation outcomes only log: they trigger no
                // listener event, tracker event or refetch.
                Log.d(CLASS_TAG, "userOverQuota");
            }
            @Override
            public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
                Log.d(CLASS_TAG, "userRewardRejected");
            }
            @Override
            public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
                Log.d(CLASS_TAG, "validationRequestFailed with error: "+errorCode);
            }
            @Override
            public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
                Log.d(CLASS_TAG, "userDeclinedToViewAd");
                synchronized (FGLReceiver.mSync) {
                    // The decline is routed by the live channel before the refetch below resets
                    // m_showingAs to None.
                    switch (m_showingAs) {
                        case Success:
                            AdsorbEvent.logEvent(m_successImpressionTracker, "reward_display_fail");
                            if (m_listener != null) m_listener.successVideoFailed(AppLovinRewardNetwork.this);
                            break;
                        case Helper:
                            AdsorbEvent.logEvent(m_helperImpressionTracker, "helper_display_fail");
                            if (m_listener != null) m_listener.helperVideoFailed(AppLovinRewardNetwork.this);
                            break;
                        case Neutral:
                            AdsorbEvent.logEvent(m_neutralImpressionTracker, "neutral_display_fail");
                            if (m_listener != null) m_listener.neutralVideoFailed(AppLovinRewardNetwork.this);
                            break;
                        default:
                            break;
                    }
                    // Perform preload for next ad
                    doFetchInterstitial();
                }
            }
        }, new AppLovinAdVideoPlaybackListener() {
            @Override
            public void videoPlaybackBegan(AppLovinAd ad) {
                Log.d(CLASS_TAG, "videoPlaybackBegan");
            }
            @Override
            public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
                Log.d(CLASS_TAG, "videoPlaybackEnded fullyWatched:"+fullyWatched);
                synchronized (FGLReceiver.mSync) {
                    // Playback end counts as both a successful display and a dismissal whatever
                    // fullyWatched or percentViewed say; whether a reward is granted is decided
                    // separately by userRewardVerified.
                    switch (m_showingAs) {
                    case Success:
                        AdsorbEvent.logEvent(m_successImpressionTracker, "reward_display_success");
                        if (m_listener != null) m_listener.successVideoDismissed(AppLovinRewardNetwork.this);
                        break;
                    case Helper:
                        AdsorbEvent.logEvent(m_helperImpressionTracker, "helper_display_success");
                        if (m_listener != null) m_listener.helperVideoDismissed(AppLovinRewardNetwork.this);
                        break;
                    case Neutral:
                        AdsorbEvent.logEvent(m_neutralImpressionTracker, "neutral_display_success");
                        if (m_listener != null) m_listener.neutralVideoDismissed(AppLovinRewardNetwork.this);
                        break;
                    default:
                        break;
                    }
                    // Perform preload for next ad
                    doFetchInterstitial();
                }
            }
        });
    }
    
    void reportInterstitialAsReady() {
        synchronized (FGLReceiver.mSync) {
            // Marks the state known and ready, then answers each parked channel in the order
            // success, helper, neutral.
            m_interstitialStateKnown = true;
            m_interstitialReady = true;

            if (m_successLoadPending) {
                Log.d(CLASS_TAG, "dispatch pending event: success video ready");
                // Each pending flag is cleared before its listener call. A listener that calls
                // load again from inside the callback, which is allowed because the lock is
                // reentrant on the same thread, then gets an immediate answer instead of parking
                // again.
                m_successLoadPending = false;
                if (m_listener != null) m_listener.successVideoReady(AppLovinRewardNetwork.this);
            }
            if (m_helperLoadPending) {
                Log.d(CLASS_TAG, "dispatch pending event: helper video ready");
                m_helperLoadPending = false;
                if (m_listener != null) m_listener.helperVideoReady(AppLovinRewardNetwork.this);
            }
            if (m_neutralLoadPending) {
                Log.d(CLASS_TAG, "dispatch pending event: neutral video ready");
                m_neutralLoadPending = false;
                if (m_listener != null) m_listener.neutralVideoReady(AppLovinRewardNetwork.this);
            }
        }
    }

    void reportInterstitialAsUnavailable() {
        synchronized (FGLReceiver.mSync) {
            m_interstitialStateKnown = true;
            // After a failed preload the state is known and not ready, so later loads answer
            // unavailable at once until another fetch reports ready.
            m_interstitialReady = false;

            if (m_successLoadPending) {
                Log.d(CLASS_TAG, "dispatch pending event: success video unavailable");
                m_successLoadPending = false;
                if (m_listener != null) m_listener.successVideoUnavailable(AppLovinRewardNetwork.this);
                // Unlike the ready path, each parked channel also logs its fail event with
                // Unavailable, after the listener call.
                AdsorbEvent.logEvent(m_successImpressionTracker, "reward_display_fail", "Unavailable");
            }
            if (m_helperLoadPending) {
                Log.d(CLASS_TAG, "dispatch pending event: helper video unavailable");
                m_helperLoadPending = false;
                if (m_listener != null) m_listener.helperVideoUnavailable(AppLovinRewardNetwork.this);
                AdsorbEvent.logEvent(m_helperImpressionTracker, "helper_display_fail", "Unavailable");
            }
            if (m_neutralLoadPending) {
                Log.d(CLASS_TAG, "dispatch pending event: neutral video unavailable");
                m_neutralLoadPending = false;
                if (m_listener != null) m_listener.neutralVideoUnavailable(AppLovinRewardNetwork.this);
                AdsorbEvent.logEvent(m_neutralImpressionTracker, "neutral_display_fail", "Unavailable");
            }
        }
    }
}
