package com.sysafen.sdk.multiplayer;

import android.app.Activity;
import android.util.Log;

import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.FGLReceiver;

import java.util.HashMap;
import java.util.Map;

/**
 * Static registry of multiplayer networks keyed by name; every traversal of the map holds
 * FGLReceiver.mSync so registration cannot interleave with a dispatch loop.
 */
public class MultiplayerManager
{
	private static final String TAG = "FGLSDK::MultiplayerManager";
	
	/**
	 * Keyed by MultiplayerNetwork.name(), so registering a second network with the same name
	 * replaces the first.
	 */
	static HashMap<String,MultiplayerNetwork> m_networkMap = new HashMap<String, MultiplayerNetwork>();
	/**
	 * Tracks pause/resume state so repeated onPause or onResume calls reach the networks only once
	 * per transition.
	 */
	static boolean mRunning = false;
	
	/**
	 * onCreate, registers the multiplayer networks that are available in this build.
	 *
	 * @param activity the activity passed to each registered network
	 */
	public static void onCreate(Activity activity)
	{
		// find the corresponding class
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.multiplayer.NextpeerMultiplayerNetwork"))
		{
			Log.d(TAG, "Add Nextpeer");
			registerMultiplayerNetwork(new NextpeerMultiplayerNetwork(), activity);
		}
	}

	public static void onDestroy(Activity activity)
	{
		Log.d(TAG, "onDestroy");

		synchronized(FGLReceiver.mSync) {
			// Iteration order of a HashMap is unspecified, so networks may receive lifecycle calls
			// in any order.
			for(Map.Entry<String, MultiplayerNetwork> curNetwork : m_networkMap.entrySet()) {
				curNetwork.getValue().onDestroy(activity);
			}
		}
	}
	
	public static void onStart(Activity activity)
	{
		Log.d(TAG, "onStart");

		synchronized(FGLReceiver.mSync) {
			for(Map.Entry<String, MultiplayerNetwork> curNetwork : m_networkMap.entrySet()) {
				curNetwork.getValue().onStart(activity);
			}
		}
	}
	
	public static void onStop(Activity activity)
	{
		Log.d(TAG, "onStop");

		synchronized(FGLReceiver.mSync) {
			for(Map.Entry<String, MultiplayerNetwork> curNetwork : m_networkMap.entrySet()) {
				curNetwork.getValue().onStop(activity);
			}
		}
	}

	public static void onPause(Activity activity)
	{
		Log.d(TAG, "onPause");

		synchronized(FGLReceiver.mSync) {
			// only pause the networks if they are currently running
			if (mRunning) {
				// Cleared before the loop, so if a network throws, later onPause calls are still
				// skipped and the next onResume runs again.
				mRunning = false;
				for(Map.Entry<String, MultiplayerNetwork> curNetwork : m_networkMap.entrySet()) {
					curNetwork.getValue().onPause(activity);
				}
			}
		}
	}
	
	public static void onResume(Activity activity)
	{
		Log.d(TAG, "onResume");

		synchronized(FGLReceiver.mSync) {
			// only resume the networks if they are not already running
			if (!mRunning) {
				// Set before dispatch; until the first onResume, mRunning is false and onPause
				// does nothing.
				mRunning = true;
				for(Map.Entry<String, MultiplayerNetwork> curNetwork : m_networkMap.entrySet()) {
					curNetwork.getValue().onResume(activity);
				}
			}
		}
	}

	public static void showMultiplayerWall(Activity activity)
	{
		Log.d(TAG, "onShowMultiplayerWall");
		
		synchronized(FGLReceiver.mSync) {
			// Stops at the first network that reports it handled the wall; with no networks
			// registered nothing is shown.
			for(Map.Entry<String, MultiplayerNetwork> curNetwork : m_networkMap.entrySet()) {
		    	boolean bHandled = curNetwork.getValue().showMultiplayerWall(activity);
		    	if(bHandled) {
		    		break;
		    	}
			}
		}
	}

	public static void onScoreUpdated(Activity activity, int nScore) {
		Log.d(TAG, "onScoreUpdated: " + nScore);
		
		synchronized(FGLReceiver.mSync) {
			for(Map.Entry<String, MultiplayerNetwork> curNetwork : m_networkMap.entrySet()) {
				curNetwork.getValue().onScoreUpdated(activity, nScore);
			}
		}
	}
	
	public static void onGameCompleted(Activity activity, int nScore) {
		Log.d(TAG, "onScoreUpdated: " + nScore);
		
		synchronized(FGLReceiver.mSync) {
			for(Map.Entry<String, MultiplayerNetwork> curNetwork : m_networkMap.entrySet()) {
				curNetwork.getValue().onGameCompleted(activity, nScore);
			}
		}
	}
	
	public static void onGameCanceled(Activity activity) {
		Log.d(TAG, "onShowMultiplayerWall");
		
		synchronized(FGLReceiver.mSync) {
			for(Map.Entry<String, MultiplayerNetwork> curNetwork : m_networkMap.entrySet()) {
				curNetwork.getValue().onGameCanceled(activity);
			}
		}
	}
	
	/**
	 * registerMultiplayerNetwork, creates a multiplayer network and adds it to the map of networks that will be called
	 *
	 * @param multiplayerNetwork the network to register
	 * @param activity the activity passed to the network's onCreate
	 */
	static void registerMultiplayerNetwork(MultiplayerNetwork multiplayerNetwork, Activity activity) 
	{
		// synchronized to prevent callbacks from interleaving when looping over values in public functions above
		synchronized(FGLReceiver.mSync) {
			// The network's onCreate runs before it enters the map, so it receives no other
			// callback until creation has finished.
			multiplayerNetwork.onCreate(activity);
			m_networkMap.put(multiplayerNetwork.name(), multiplayerNetwork);
		}
	}
}
