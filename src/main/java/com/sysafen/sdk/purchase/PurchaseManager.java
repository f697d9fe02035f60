package com.sysafen.sdk.purchase;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.FGLReceiver;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers purchase networks and forwards install, ad-income and purchase reports to them on
 * background threads; m_sync guards the network map and the cached advertising id.
 */
public class PurchaseManager
{
	private static final String TAG = "FGLSDK::PurchaseManager";
	
	static String m_advertisingId = null;
	static public Object m_sync = new Object();	
	
	static HashMap<String,PurchaseNetwork> m_networkMap = new HashMap<String, PurchaseNetwork>();
	
	/**
	 * onCreate, registers the available purchase networks and tracks the first launch on this device.
	 *
	 * @param context the context used for preferences and reporting
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void onCreate(Context context)
	{
		// find the corresponding class
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.purchase.ApprelatedPurchaseNetwork"))
		{
			Log.d(TAG, "Add Apprelated");
			registerPurchaseNetwork(new ApprelatedPurchaseNetwork(), context);
		}
		
		// if this is the first time appearing on the device
		try {
	        SharedPreferences prefs = context.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
			// Defaults to false, so a fresh install or cleared app data is treated as a first
			// launch.
			if(prefs.getBoolean("adsorb_purchase_install_tracked", false) == false) {
				Log.d(TAG, "onCreate: first launch, track it");

				// set this beforehand, in case it doesn't work, we don't retry forever
				prefs.edit().putBoolean("adsorb_purchase_install_tracked", true).commit();

				// run the first launch task
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// THREAD_POOL_EXECUTOR runs the task in parallel with other tasks; on API 11+
					// plain execute() would queue it serially behind them.
					new TrackFirstLaunchTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new TrackFirstLaunchTask(context).execute();
				}
			} else {
				Log.d(TAG, "onCreate: launch already tracked");
			}
		} catch(Exception e) {
			Log.d(TAG, "exception in onCreate:" + e.toString());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void reportAdIncome(Context context, double dollars)
	{
		// sanity check
		if(context == null) {
			return;
		}
		
		// don't report partial cents
		int cents = BigDecimal.valueOf(dollars).movePointRight(2).intValue();
		
		// go from cents to string
		String priceString = Integer.toString(cents);
		
		Log.d(TAG, "reportAdIncome: " + dollars + " (report as " + priceString + ")");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new TrackAdIncome(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, priceString);
		} else {
			new TrackAdIncome(context).execute(priceString);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void reportPurchase(Context context, String productName, double dollars)
	{
		// sanity check
		if(context == null) {
			return;
		}
		
		// don't report partial cents
		int cents = BigDecimal.valueOf(dollars).movePointRight(2).intValue();
		
		// go from cents to string
		String priceString = Integer.toString(cents);
		
		// default name
		if(productName == null) {
			// A null name is replaced so the background task always receives two non-null
			// parameters.
			productName = "default";
		}
		
		Log.d(TAG, "reportPurchase: " + productName + " for " + dollars + " (report as " + priceString + ")");

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new TrackPurchase(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productName, priceString);
		} else {
			new TrackPurchase(context).execute(productName, priceString);
		}
	}
	
	/**
	 * registerPurchaseNetwork, add a purchase network to the map of networks that will be called
	 *
	 * @param purchaseNetwork the network to register
	 * @param context the calling context
	 */
	static void registerPurchaseNetwork(PurchaseNetwork purchaseNetwork, Context context) 
	{
		synchronized(m_sync) {
			// A network with the same name replaces the one already registered.
			m_networkMap.put(purchaseNetwork.name(), purchaseNetwork);
		}
	}

	// get the advertising id, caching it once known; "unknown" if it can't be retrieved
	static String getAdvertisingId(Context context) {
		String id = null;

		// Read without the lock, so two tasks may both fetch the id; both store the same value.
		if(m_advertisingId == null) {
			try {
				id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			} catch(Exception e) {
				Log.d(TAG, "exception getting advertising ID: " + e.toString());
			}

			if(id != null) {
				synchronized(m_sync) {
					m_advertisingId = id;
				}
			}
		} else {
			synchronized(m_sync) {
				id = m_advertisingId;
			}
		}

		if(id == null) {
			id = "unknown";
		}

		return id;
	}

	// report the first launch as a task, in case this is called from the UI thread
	static class TrackFirstLaunchTask extends AsyncTask<String, Void, Void>
	{
		Context m_context;

		TrackFirstLaunchTask(Context context) {
			m_context = context;
		}

		protected Void doInBackground(String... params) {
			trackFirstLaunch(params);
			return null;
		}

		void trackFirstLaunch(String params[]) {
			String id = getAdvertisingId(m_context);

			// The lock is held during every network's HTTP calls, so reports run one at a time and
			// a slow network delays all others.
			synchronized(m_sync) {
				for (Map.Entry<String,PurchaseNetwork> curNetwork : m_networkMap.entrySet()) {
					curNetwork.getValue().onFirstLaunch(m_context, id);
				}
			}
		}
    }

	// report ad income as a task, in case this is called from the UI thread
	static class TrackAdIncome extends AsyncTask<String, Void, Void>
	{
		Context m_context;

		TrackAdIncome(Context context) {
			m_context = context;
		}

		protected Void doInBackground(String... params) {
			trackAdIncome(params);
			return null;
		}

		void trackAdIncome(String params[]) {
			String id = getAdvertisingId(m_context);

			synchronized(m_sync) {
				for (Map.Entry<String, PurchaseNetwork> curNetwork : m_networkMap.entrySet()) {
					// params[0] is the price in whole cents as a string.
					curNetwork.getValue().reportAdIncome(m_context, id, params[0]);
				}
			}
		}
	}

	// report a purchase as a task, in case this is called from the UI thread
	static class TrackPurchase extends AsyncTask<String, Void, Void>
	{
		Context m_context;
	
		TrackPurchase(Context context) {
			m_context = context;
		}

		protected Void doInBackground(String... params) {
			trackPurchase(params);
			return null;
		}

		void trackPurchase(String params[]) {
			String id = getAdvertisingId(m_context);

			synchronized(m_sync) {
				for(Map.Entry<String,PurchaseNetwork> curNetwork : m_networkMap.entrySet()) {
					// params[0] is the product name, params[1] the price in whole cents.
					curNetwork.getValue().reportPurchase(m_context, id, params[0], params[1]);
				}
			}
		}
    }
}
