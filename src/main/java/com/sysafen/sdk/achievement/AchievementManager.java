/*
 * Collects the achievement networks present at runtime and relays activity lifecycle calls and
 * achievement reports to each of them. onCreate checks five network class names and registers
 * those it finds; registering runs the network's own onCreate and then stores it under its name().
 * Every later call walks the stored networks while holding FGLReceiver.mSync, the same lock that
 * registration takes. onPause and onResume pass through only when the mRunning flag changes, and
 * onBackPressed stops at the first network that consumes the press.
 */
package com.sysafen.sdk.achievement;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.FGLReceiver;

import java.util.HashMap;
import java.util.Map;

public class AchievementManager
{
	private final static String TAG = "FGLSDK::AchievementManager";
	
	/**
	 * Networks keyed by name(); a second network with the same name replaces the first. HashMap
	 * iteration order is unspecified, so the order in which networks are called is not fixed.
	 */
	static HashMap<String, AchievementNetwork> m_networkMap = new HashMap<String, AchievementNetwork>();
    /**
     * Starts false, so the first onResume is forwarded. The sequence onResume, onResume, onPause
     * gives each network exactly one onResume and one onPause.
     */
    static boolean mRunning = false;

	public static void onCreate(Activity activity)
	{
		boolean bClassExists;
		
		// Each network is registered only when AdsorbUtils.doesClassExist returns true for its
		// class name; the five checks are independent, so any subset may end up registered.
		bClassExists = AdsorbUtils.doesClassExist("com.sysafen.sdk.achievement.Bee7AchievementNetwork");
		if (bClassExists)
		{
			Log.d(TAG,"Add Bee7");
			AchievementManager.registerAchievementNetwork(new Bee7AchievementNetwork(), activity);
		}

		bClassExists = AdsorbUtils.doesClassExist("com.sysafen.sdk.achievement.PerkAchievementNetwork");
		if (bClassExists)
		{
			Log.d(TAG,"Add Perk");
			AchievementManager.registerAchievementNetwork(new PerkAchievementNetwork(), activity);
		}
		
		bClassExists = AdsorbUtils.doesClassExist("com.sysafen.sdk.achievement.SessionMAchievementNetwork");
		if (bClassExists)
		{
			Log.d(TAG,"Add SessionM");
			AchievementManager.registerAchievementNetwork(new SessionMAchievementNetwork(), activity);
		}
		
		bClassExists = AdsorbUtils.doesClassExist("com.sysafen.sdk.achievement.GiftizAchievementNetwork");
		if (bClassExists)
		{
			Log.d(TAG,"Add Giftiz");
			AchievementManager.registerAchievementNetwork(new GiftizAchievementNetwork(), activity);
		}
		
		bClassExists = AdsorbUtils.doesClassExist("com.sysafen.sdk.achievement.TapstreamAchievementNetwork");
		if (bClassExists)
		{
			Log.d(TAG,"Add Tapstream");
			AchievementManager.registerAchievementNetwork(new TapstreamAchievementNetwork(), activity);
		}
	}
	
	public static void onDestroy(Activity activity)
	{
		Log.d(TAG,"onDestroy");
		synchronized (FGLReceiver.mSync) {
		for (Map.Entry<String, AchievementNetwork> curNetwork : m_networkMap.entrySet())
		{
			curNetwork.getValue().onDestroy(activity);
		}
		}
	}

	public static void onStart(Activity activity)
	{
		Log.d(TAG,"onStart");
		synchronized (FGLReceiver.mSync) {
		for (Map.Entry<String, AchievementNetwork> curNetwork : m_networkMap.entrySet())
		{
			curNetwork.getValue().onStart(activity);
		}
		}
	}

	public static void onStop(Activity activity)
	{
		Log.d(TAG,"onStop");
		synchronized (FGLReceiver.mSync) {
		for (Map.Entry<String, AchievementNetwork> curNetwork : m_networkMap.entrySet())
		{
			curNetwork.getValue().onStop(activity);
		}
		}
	}

	public static void onPause(Activity activity)
	{
		Log.d(TAG,"onPause");
        synchronized (FGLReceiver.mSync) {
        // Repeated onPause calls with no onResume between them reach the networks only once.
        if (mRunning)
        {
            mRunning = false;
            for (Map.Entry<String, AchievementNetwork> curNetwork : m_networkMap.entrySet())
        	{
        		curNetwork.getValue().onPause(activity);
        	}
        }
        }
	}
	
	public static void onResume(Activity activity)
	{
		Log.d(TAG,"onResume");
        synchronized (FGLReceiver.mSync) {
        if (!mRunning)
        {
            mRunning = true;
            for (Map.Entry<String, AchievementNetwork> curNetwork : m_networkMap.entrySet())
        	{
        		curNetwork.getValue().onResume(activity);
        	}
        }
        }
	}
	
	public static boolean onBackPressed(Activity activity)
	{
		Log.d(TAG,"onBackPressed");
		synchronized (FGLReceiver.mSync) {
		for (Map.Entry<String, AchievementNetwork> curNetwork : m_networkMap.entrySet())
		{
			// Returns true as soon as one network handles the press, and the rest are not asked;
			// which network is asked first follows the map's unspecified order.
			if (curNetwork.getValue().onBackPressed(activity)) { return true; }
		}
		return false;
		}
	}
	
	public static void onConfigurationChanged(Activity activity, Configuration newConfig)
	{
		Log.d(TAG,"onConfigurationChanged");
		synchronized (FGLReceiver.mSync) {
		for (Map.Entry<String, AchievementNetwork> curNetwork : m_networkMap.entrySet())
		{
			curNetwork.getValue().onConfigurationChanged(activity,newConfig);
		}
		}
	}
	
	public static void onNewIntent(Activity activity, Intent intent)
	{
		Log.d(TAG,"onNewIntent");
		synchronized (FGLReceiver.mSync) {
		for (Map.Entry<String, AchievementNetwork> curNetwork : m_networkMap.entrySet())
		{
			curNetwork.getValue().onNewIntent(activity,intent);
		}
		}
	}
	
	public static void reportAchievement(String name)
	{
		// Null becomes the empty string, so networks never receive null.
		if (name == null) { name = ""; }
		Log.d(TAG,"reportAchievement: " + name);
		synchronized (FGLReceiver.mSync) {
		for (Map.Entry<String, AchievementNetwork> curNetwork : m_networkMap.entrySet())
		{
			curNetwork.getValue().reportAchievement(name);
		}
		}
		
	}
	

	static void registerAchievementNetwork(AchievementNetwork achievementNetwork, Activity activity)
	{
		synchronized (FGLReceiver.mSync) {
		// onCreate runs before the put, so a network whose onCreate throws is never stored and
		// gets no later callbacks.
		achievementNetwork.onCreate(activity);
		m_networkMap.put(achievementNetwork.name(), achievementNetwork);
		}
	}
}
