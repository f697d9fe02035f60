/*
 * Bridges the SDK's local broadcasts to one game-supplied listener, which is held in a static
 * field. initialize registers a single receiver on LocalBroadcastManager and then sends a
 * refreshState command, so statuses raised before the receiver existed are sent again. setListener
 * can be called before or after initialize. Each received intent goes through dispatch, which
 * picks a listener method from the intent's type extra and passes it the filter, amount or
 * random_seed extra that method needs.
 */
package com.sysafen.connector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Joins a game to the SDK: the SDK's com.sysafen.ADSORB_EVENT broadcasts become calls on the
 * game's FGLEventListener. Events that have no listener method are ignored.
 */
public class FGLConnector
{
	private static final String TAG = "FGLSDK::FGLConnector";

	/**
	 * Shared by every caller in the process. While it is null, events are dropped, not queued,
	 * until setListener supplies a listener.
	 */
	static FGLEventListener mListener = null;
	static BroadcastReceiver mReceiver = null;

	/**
	 * Registers the event receiver once, then asks the SDK to report again the statuses it knew
	 * before the game joined.
	 */
	public static void initialize(Activity activity)
	{
		Log.d(TAG, "initialize");
		// The receiver is static and is registered only the first time, so calling initialize
		// again from a later activity does not deliver each event twice.
		if (mReceiver == null)
		{
			mReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					dispatch(intent);
				}
			};
			LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, new IntentFilter("com.sysafen.ADSORB_EVENT"));
		}
		// Sent on every call, even when the receiver already existed, so each initialize asks for
		// the current state again.
		activity.sendBroadcast(new Intent("com.sysafen.INVOKE").putExtra("command", "refreshState"));
	}

	public static void setListener(FGLEventListener listener)
	{
		mListener = listener;
	}

	static void dispatch(Intent intent)
	{
		String type = intent.getStringExtra("type");
		// Read once into a local, so a setListener call during dispatch cannot switch listeners
		// between the null check and the call.
		FGLEventListener listener = mListener;
		Log.d(TAG, "event " + type);
		if (listener == null || type == null)
			return;

		// Null when the intent has no filter extra. The events that take no argument ignore it.
		String filter = intent.getStringExtra("filter");
		switch (type)
		{
			case "onInterstitialAdsAvailable": listener.onInterstitialAdsAvailable(); break;
			case "onInterstitialAdDismissed": listener.onInterstitialAdDismissed(); break;
			case "onInterstitialAdFailed": listener.onInterstitialAdFailed(); break;
			case "onSuccessRewardedAdReady": listener.onSuccessRewardedAdReady(filter); break;
			case "onSuccessRewardedAdUnavailable": listener.onSuccessRewardedAdUnavailable(filter); break;
			case "onSuccessRewardedAdDismissed": listener.onSuccessRewardedAdDismissed(filter); break;
			case "onSuccessRewardedAdFailed": listener.onSuccessRewardedAdFailed(filter); break;
			case "onSuccessRewardGranted": listener.onSuccessRewardGranted(filter); break;
			case "onHelperRewardedAdReady": listener.onHelperRewardedAdReady(filter); break;
			case "onHelperRewardedAdUnavailable": listener.onHelperRewardedAdUnavailable(filter); break;
			case "onHelperRewardedAdDismissed": listener.onHelperRewardedAdDismissed(filter); break;
			case "onHelperRewardedAdFailed": listener.onHelperRewardedAdFailed(filter); break;
			case "onHelperRewardGranted": listener.onHelperRewardGranted(filter); break;
			case "onNeutralRewardedAdReady": listener.onNeutralRewardedAdReady(filter); break;
			case "onNeutralRewardedAdUnavailable": listener.onNeutralRewardedAdUnavailable(filter); break;
			case "onNeutralRewardedAdDismissed": listener.onNeutralRewardedAdDismissed(filter); break;
			case "onNeutralRewardedAdFailed": listener.onNeutralRewardedAdFailed(filter); break;
			case "onNeutralRewardGranted": listener.onNeutralRewardGranted(filter); break;
			// A missing amount or random_seed extra reaches the listener as 0.
			case "onVirtualCurrencyGranted": listener.onVirtualCurrencyGranted(intent.getIntExtra("amount", 0)); break;
			case "onMultiplayerGameStarted": listener.onMultiplayerGameStarted(intent.getIntExtra("random_seed", 0)); break;
			case "onMultiplayerGameEnded": listener.onMultiplayerGameEnded(); break;
			case "onShowMoreGamesDismissed": listener.onShowMoreGamesDismissed(); break;
			// Any other type is logged above and then dropped.
			default: break;
		}
	}
}
