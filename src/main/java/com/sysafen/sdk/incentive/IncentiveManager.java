/*
 * Keeps a static registry of incentive networks keyed by name and forwards the host activity's
 * lifecycle calls and incentive prompts to each registered network. onCreate registers the AppKey
 * network only when that class can be found. All map access and forwarding hold the shared
 * FGLReceiver.mSync lock. mRunning makes onPause and onResume act only on a change of state, so a
 * repeated resume or pause reaches the networks once.
 */
package com.sysafen.sdk.incentive;

import android.app.Activity;
import android.util.Log;

import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.FGLReceiver;

import java.util.HashMap;
import java.util.Map;

public class IncentiveManager {
	
	private static final String TAG = "FGLSDK::IncentiveManager";
	
	/**
	 * Keyed by name(); registering a second network with the same name replaces the first, which
	 * then gets no further calls.
	 */
	static HashMap<String, IncentiveNetwork>	m_networkMap = 
		new HashMap<String, IncentiveNetwork>();
	/**
	 * True from an onResume until the next onPause; starts false so the first onResume is
	 * forwarded.
	 */
	static boolean	mRunning = false;
     	
	public static void onCreate(Activity activity) {
		// Looked up by class name, so the network is registered only when that class is present at
		// runtime.
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.incentive.AppKeyIncentiveNetwork")) {
			Log.d(TAG, "Add AppKey");
			registerIncentiveNetwork(new AppKeyIncentiveNetwork(), activity);
		}
	}
	
	public static void onDestroy(Activity activity) {		
		Log.d(TAG, "onDestroy");
		synchronized (FGLReceiver.mSync) {
			for (Map.Entry<String, IncentiveNetwork> curNetwork : m_networkMap.entrySet()) {
				curNetwork.getValue().onDestroy(activity);
	      }
	   }
	}
	
	public static void onStart(Activity activity) {		
		Log.d(TAG, "onStart");
		synchronized (FGLReceiver.mSync) {
			for (Map.Entry<String, IncentiveNetwork> curNetwork : m_networkMap.entrySet()) {
				curNetwork.getValue().onStart(activity);
	      }
	   }
	}

	public static void onStop(Activity activity) {		
		Log.d(TAG, "onStop");
		synchronized (FGLReceiver.mSync) {
			for (Map.Entry<String, IncentiveNetwork> curNetwork : m_networkMap.entrySet()) {
				curNetwork.getValue().onStop(activity);
	      }
	   }
	}
	
	public static void onPause(Activity activity) {		
		Log.d(TAG, "onPause");
		synchronized (FGLReceiver.mSync) {
			if (mRunning) {
				mRunning = false;
				for (Map.Entry<String, IncentiveNetwork> curNetwork : m_networkMap.entrySet()) {
					curNetwork.getValue().onPause(activity);
		      }
			}
	   }
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume");
		synchronized (FGLReceiver.mSync) {
			if (!mRunning) {
				mRunning = true;
				for (Map.Entry<String, IncentiveNetwork> curNetwork : m_networkMap.entrySet()) {
					curNetwork.getValue().onResume(activity);
		      }
			}
	   }
	}

	public static void promptIncentive(Activity activity, String incentiveName, String incentiveText) {		
		if (incentiveName == null) {
			// Nulls become empty strings so networks never receive a null name or text.
			incentiveName = "";
		}
		if (incentiveText == null) {
			incentiveText = "";
		}
		
		Log.d(TAG, "promptIncentive: " + incentiveName);
		synchronized (FGLReceiver.mSync) {
			for (Map.Entry<String, IncentiveNetwork> curNetwork : m_networkMap.entrySet()) {
				curNetwork.getValue().promptIncentive(activity, incentiveName, incentiveText);
	      }
	   }
	}


	static void registerIncentiveNetwork(IncentiveNetwork incentiveNetwork, Activity activity) {
		synchronized (FGLReceiver.mSync) {
			// The network's onCreate runs before it enters the map, both under the lock, so
			// forwarding never sees an uncreated network.
			incentiveNetwork.onCreate(activity);
			m_networkMap.put(incentiveNetwork.name(), incentiveNetwork);
	   }
	}


}
