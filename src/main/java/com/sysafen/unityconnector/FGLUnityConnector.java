/*
 * Bridges the SDK's `FGLConnector` to a Unity game. `initialize` starts `FGLConnector` and
 * registers a listener that turns each SDK event into a `UnitySendMessage` call on the game object
 * named by `mMessageTarget`, then broadcasts a host-app initialize intent. `pause` and `resume`
 * broadcast matching intents. The callbacks read `mMessageTarget` each time they fire, so
 * `setMessageTarget` may be called after `initialize`; until then, messages are addressed to
 * "_undefined_". Each callback catches and logs any exception from Unity, so a failed send never
 * reaches the SDK.
 */
package com.sysafen.unityconnector;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sysafen.connector.FGLConnector;
import com.sysafen.connector.FGLEventListener;
import com.unity3d.player.UnityPlayer;

/**
 * Connector for the Adsorb SDK in a Unity Android game.
 *
 * It also takes care of initializing adsorb and forwarding pause/resume calls
 * to Adsorb.
 *
 * The various supported callbacks are defined in the FGLEventListener.
 *
 */
public class FGLUnityConnector {
    private static final String CLASS_TAG = "FGLUnityConnector";
    /**
     * Only written to the log at `initialize`.
     */
    private static final String UNITY_CONNECTOR_VERSION = "1.5.11";

	/**
	 * Static and shared by every callback; it is read at send time rather than captured when the
	 * listener is created.
	 */
	private static String mMessageTarget = "_undefined_";

	/**
	 * Performs initialization for the Unity Adsorb Connector. This also causes Adsorb to be
	 * initialized.
	 */
	public static void initialize(final Activity activity) {
		Log.d(CLASS_TAG, "initialize Unity connector version " + UNITY_CONNECTOR_VERSION);

		// The activity is passed on even when it is null; the null check below only guards the
		// broadcast.
		FGLConnector.initialize(activity);

	    // Each Unity method name is "Adsorb" + the listener method name starting with a capital O
	    // + "Callback", e.g. `onHelperRewardedAdReady` becomes
	    // "AdsorbOnHelperRewardedAdReadyCallback"; the Unity script must define exactly these
	    // names.
	    FGLConnector.setListener(new FGLEventListener() {

	    	// Listener for the Interstitial ad
	    	// -------------------------------------
			@Override
            public void onInterstitialAdsAvailable() {
                Log.d(CLASS_TAG, "onInterstitialAdsAvailable");
                try {
                    // Events with no payload send an empty string as the message argument.
                    UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnInterstitialAdsAvailableCallback","");
                } catch (Exception e) {
                    // The exception is only logged and printed, so the SDK carries on as if Unity
                    // had received the message.
                    Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
                    e.printStackTrace();
                }
            }

	        @Override
	        public void onInterstitialAdDismissed() {
	            Log.d(CLASS_TAG, "onInterstitialAdDismissed");
	            try {
	            	// Sent when the SDK reports that the interstitial was dismissed.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnInterstitialAdDismissedCallback","");
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

			@Override
			public void onInterstitialAdFailed() {
	            Log.d(CLASS_TAG, "onInterstitialAdFailed");
	            try {
	            	// Failure carries no reason code across the bridge; Unity only learns that the
	            	// interstitial failed.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnInterstitialAdFailedCallback","");
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
			}

	        // Listener for the Rewarded Video
	        // -------------------------------------
	        @Override
	        public void onSuccessRewardedAdReady(String filterName) {
	            Log.d(CLASS_TAG, "onSuccessRewardedAdReady for filter '"+ filterName+"'");
	            try {
	            	// The filter name is forwarded unchanged as the message argument, so the Unity
	            	// handler can tell which filter became ready.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnSuccessRewardedAdReadyCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }

	        }
	        @Override
	        public void onSuccessRewardedAdUnavailable(String filterName) {
	            Log.d(CLASS_TAG, "onSuccessRewardedAdUnavailable for filter '"+ filterName+"'");
	            try {
	            	// Same filter-name argument as the ready callback, so Unity can pair each
	            	// outcome with the filter it asked for.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnSuccessRewardedAdUnavailableCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onSuccessRewardedAdDismissed(String filterName) {
	            Log.d(CLASS_TAG, "onSuccessRewardedAdDismissed for filter '"+ filterName+"'");
	            try {
	            	// Dismissal is sent as its own message, separate from the reward-granted
	            	// message below.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnSuccessRewardedAdDismissedCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onSuccessRewardedAdFailed(String filterName) {
	            Log.d(CLASS_TAG, "onSuccessRewardedAdFailed for filter '"+ filterName+"'");
	            try {
	            	// Failure on the Success channel is reported per filter name, with no error
	            	// detail.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnSuccessRewardedAdFailedCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }

	        }

	        @Override
	        public void onSuccessRewardGranted(String filterName) {
	            Log.d(CLASS_TAG, "onSuccessRewardGranted for filter '"+ filterName+"'");
	            try {
	            	// The reward grant is forwarded with its filter name so Unity can apply the
	            	// reward for the matching request.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnSuccessRewardGrantedCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        // Helper rewarded video callbacks

	        @Override
	        public void onHelperRewardGranted(String filterName) {
	            Log.d(CLASS_TAG, "onHelperRewardGranted for filter '"+ filterName+"'");
	            try {
	            	// The Helper channel follows the same five events as Success, with only the
	            	// "Helper" part of the Unity method name changed.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnHelperRewardGrantedCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onHelperRewardedAdReady(String filterName) {
	            Log.d(CLASS_TAG, "onHelperRewardedAdReady for filter '"+ filterName+"'");
	            try {
	            	// Sent when a Helper rewarded ad is ready for the given filter.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnHelperRewardedAdReadyCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onHelperRewardedAdUnavailable(String filterName) {
	            Log.d(CLASS_TAG, "onHelperRewardedAdUnavailable for filter '"+ filterName+"'");
	            try {
	            	// Sent when no Helper rewarded ad is available for the given filter.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnHelperRewardedAdUnavailableCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onHelperRewardedAdDismissed(String filterName) {
	            Log.d(CLASS_TAG, "onHelperRewardedAdDismissed for filter '"+ filterName+"'");
	            try {
	            	// Sent when a Helper rewarded ad is dismissed, carrying the filter name.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnHelperRewardedAdDismissedCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }

	        }

	        @Override
	        public void onHelperRewardedAdFailed(String filterName) {
	            Log.d(CLASS_TAG, "onHelperRewardedAdFailed for filter '"+ filterName+"'");
	            try {
	            	// Sent when a Helper rewarded ad fails, carrying the filter name.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnHelperRewardedAdFailedCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        // Neutral rewarded video callbacks
	        @Override
	        public void onNeutralRewardedAdReady(String filterName) {
	            Log.d(CLASS_TAG, "onNeutralRewardedAdReady for filter '"+ filterName+"'");
	            try {
	            	// The Neutral channel mirrors Success and Helper, again passing the filter
	            	// name.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnNeutralRewardedAdReadyCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onNeutralRewardedAdUnavailable(String filterName) {
	            Log.d(CLASS_TAG, "onNeutralRewardedAdUnavailable for filter '"+ filterName+"'");
	            try {
	            	// Sent when no Neutral rewarded ad is available for the given filter.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnNeutralRewardedAdUnavailableCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onNeutralRewardedAdDismissed(String filterName) {
	            Log.d(CLASS_TAG, "onNeutralRewardedAdDismissed for filter '"+ filterName+"'");
	            try {
	            	// Sent when a Neutral rewarded ad is dismissed, carrying the filter name.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnNeutralRewardedAdDismissedCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        @Override
	        public void onNeutralRewardedAdFailed(String filterName) {
	            Log.d(CLASS_TAG, "onNeutralRewardedAdFailed for filter '"+ filterName+"'");
	            try {
	            	// Sent when a Neutral rewarded ad fails, carrying the filter name.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnNeutralRewardedAdFailedCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }

	        }

	        @Override
	        public void onNeutralRewardGranted(String filterName) {
	            Log.d(CLASS_TAG, "onNeutralRewardGranted for filter '"+ filterName+"'");
	            try {
	            	// Sent when a Neutral reward is granted, carrying the filter name.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnNeutralRewardGrantedCallback",filterName);
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        // Virtual Currency Callback
	        @Override
	        public void onVirtualCurrencyGranted(int amount) {
	            Log.d(CLASS_TAG,"onVirtualCurrencyGranted, amount: "+amount);
	            try {
	            	// `UnitySendMessage` only carries strings, so the amount is sent in decimal,
	            	// e.g. 25 becomes "25"; the Unity side must parse it back.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnVirtualCurrencyGrantedCallback",Integer.toString(amount));
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }

	        }

	        // Multiplayer Callbacks
	        @Override
	        public void onMultiplayerGameStarted(int randomSeed) {
	            // The seed is not logged here, but it is still sent to Unity below.
	            Log.d(CLASS_TAG, "onMultiplayerGameStarted");
	            try {
	            	// The seed is sent in decimal with its sign, e.g. -7 becomes "-7", so every
	            	// client can seed identical randomness from it.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnMultiplayerGameStartedCallback",Integer.toString(randomSeed));
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }

	        }

	        @Override
	        public void onMultiplayerGameEnded() {
	            Log.d(CLASS_TAG, "onMultiplayerGameEnded");
	            try {
	            	// Game-end events carry no payload.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnMultiplayerGameEndedCallback","");
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }

	        // Show more games callback
	        @Override
	        public void onShowMoreGamesDismissed() {
	            Log.d(CLASS_TAG, "onShowMoreGamesDismissed");
	            try {
	            	// Sent when the more-games view is dismissed.
	            	UnityPlayer.UnitySendMessage(mMessageTarget, "AdsorbOnShowMoreGamesDismissedCallback","");
	            } catch (Exception e) {
	                Log.d(CLASS_TAG, "exception calling Unity back: " + e.toString());
	                e.printStackTrace();
	            }
	        }
	    });

	    // Broadcast only after the listener is set, so the listener is already in place when this
	    // intent goes out.
	    if (activity != null) {
	    	activity.sendBroadcast(new Intent("com.sysafen.HOSTAPP_INITIALIZE"));
	    }
	}

	/**
	 * Sets the name of the game object that implements each of the Ads callbacks
	 *
	 * @param gameObjectName
	 */
	public static void setMessageTarget(final String gameObjectName) {
		// The name is accepted as given, with no check for null or empty; it takes effect on the
		// next callback that fires.
		mMessageTarget = gameObjectName;
	}

	/**
	 * Pauses Adsorb. Must be called whenever the Android activity gets paused.
	 */
	public static void pause(final Activity activity) {
		Log.d(CLASS_TAG, "pause");

		if (activity != null) {
			// Pause is signalled only by broadcast; a null activity makes this a silent no-op.
			activity.sendBroadcast(new Intent("com.sysafen.HOSTAPP_PAUSE"));
		}
	}

	/**
	 * Resumes Adsorb. Must be called whenever the Android activity gets resumed.
	 */
	public static void resume(final Activity activity) {
		Log.d(CLASS_TAG, "resume");

		if (activity != null) {
			// Resume mirrors `pause`, sending its own intent action.
			activity.sendBroadcast(new Intent("com.sysafen.HOSTAPP_RESUME"));
		}
	}
}
