/*
 * Picks and runs a waterfall of interstitial ad-network adapters. getPreferredAdNetwork runs once:
 * it seeds masterAdNetworkArray from the manifest list, replaces it from the database, then starts
 * GetNetworkWeightsTask, whose getNetworkWeights downloads weights, rebuilds and stores the pool,
 * and on the UI thread initializes every listed network before calling
 * FGLReceiver.onInterstitialAdsAvailable. createNewFallback draws up to three names by weight into
 * currentFallbackArray, and handleShowCommand shows the one at currentAdNetworkIndex. adShowing
 * ends a pending request, while adFailed advances the index and posts a retry. All state is held
 * in static fields shared by these calls, and the lifecycle hooks forward only to adapter classes
 * that are present.
 */
package com.sysafen.sdk.showAd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.showRewarded.RewardNetworkManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandShowAdHandler {

	// Tag for logging
	private static final String TAG = "FGLSDK::CommandShowAdHandler";
	
	// Mediation list URI
	private static final String AD_NETWORK_URI = "https://android-ads.example/%PACKAGE%/mediation";
	
	// Ads
	static boolean showAdOnFail = false;
	/**
	 * Networks for the current attempt in the order to try; stays null until createNewFallback
	 * runs.
	 */
	static ArrayList<String> currentFallbackArray = null;
	/**
	 * Index into currentFallbackArray of the network being tried; adFailed increments it and
	 * resetAdIndex sets it back to 0.
	 */
	static int currentAdNetworkIndex = 0;
	/**
	 * Candidate pool with weights, replaced in turn by the manifest, database and server steps;
	 * waterfalls are drawn from a copy, so a draw never shrinks this list.
	 */
	static ArrayList<AdManagementObject> masterAdNetworkArray = null;
	/**
	 * Set before the first download starts, so getPreferredAdNetwork does its work at most once
	 * while this class stays loaded.
	 */
	static boolean networkListDownloaded = false;
	/**
	 * Context used by the database helper, the download and the UI posts; those posts cast it to
	 * Activity, so callers must pass an Activity.
	 */
	static Context adDisplayContext = null;
	
	/**
	 * Creates a new waterfall from the networks in the masterAdNetworkArray
	 */
	public static void createNewFallback()
	{
		// Does not touch currentAdNetworkIndex, so call resetAdIndex as well for the new list to
		// be tried from its first entry.
		currentFallbackArray = createWeightedAdArray();
	}
	
	/**
	 * Attempts to show an interstitial.  If network is supported, call the network's API directly
	 * @param context
	 */
	public static void handleShowCommand(Context context, boolean bNewCommand)
	{
		// A new request arms showAdOnFail; retries posted by adFailed pass false and stop here
		// once adShowing has cleared the flag, so a late retry shows nothing.
		if (bNewCommand)
			showAdOnFail = true;
		else if (!showAdOnFail)
			return; //no pending show request
		
		// A null list (createNewFallback never called) and an index past the end both take the
		// give-up branch.
		if (currentFallbackArray != null && currentAdNetworkIndex < currentFallbackArray.size())
		{
			String curNetwork = currentFallbackArray.get(currentAdNetworkIndex);
			
			Log.d(TAG, "Show ad from network: " + curNetwork);
			// Names match case-insensitively, "adbudiz" is accepted as another spelling, and each
			// branch also needs its adapter class to exist, so a name whose adapter is absent
			// falls through to the unsupported branch.
			if (curNetwork.equalsIgnoreCase("applovin") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AppLovin"))
				AppLovin.showAd(context);
			else if (curNetwork.equalsIgnoreCase("heyzap") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdHeyzap"))
				AdHeyzap.showAd(context);
			else if ((curNetwork.equalsIgnoreCase("adbuddiz") ||
					curNetwork.equalsIgnoreCase("adbudiz"))&& AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdBuddizMain"))
				AdBuddizMain.showAd(context);
			else if (curNetwork.equalsIgnoreCase("vungle") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdVungle"))
				AdVungle.showAd(context);
			else if (curNetwork.equalsIgnoreCase("chartboost") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdChartboost"))
				AdChartboost.showAd(context);
			else if (curNetwork.equalsIgnoreCase("admob") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdAdMob"))
				AdAdMob.showAd(context);
			else if (curNetwork.equalsIgnoreCase("inmobi") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdInMobi"))
				AdInMobi.showAd(context);
			else if (curNetwork.equalsIgnoreCase("mnectar") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdMNectar"))
				AdMNectar.showAd(context);
			else if (curNetwork.equalsIgnoreCase("amazon") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdAmazon"))
				AdAmazon.showAd(context);
			else if (curNetwork.equalsIgnoreCase("wildtangent") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdWildTangent"))
				AdWildTangent.showAd(context);
			else if (curNetwork.equalsIgnoreCase("batch") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdBatch"))
				AdBatch.showAd(context);
			else if (curNetwork.equalsIgnoreCase("appodeal") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdAppodeal"))
				AdAppodeal.showAd(context);
			else if (curNetwork.equalsIgnoreCase("fgl_crosspromo") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdFGLCrossPromo"))
				AdFGLCrossPromo.showAd(context);
			else
			{
				Log.e(TAG, "Unsupported Network: " + curNetwork);
				// Treated like a network failure, so the next waterfall entry is tried.
				adFailed(context);
			}
		}
		else
		{
			Log.e(TAG, "No remaining networks to try: giving up");
			// Clearing the flag makes any later retry return early.
			showAdOnFail = false;
			FGLReceiver.onInterstitialAdFailed(context);
		}
	}
	
	/**
	 * Creates an ArrayList of up to 3 ad networks, picked at random according to their weights.
	 * @return ArrayList of Strings containing ad network names in the order to try
	 */
	static ArrayList<String> createWeightedAdArray()
	{
		// An empty or null master pool yields an empty list, which handleShowCommand treats as no
		// networks left.
		ArrayList<String> returnArray = new ArrayList<String>();
		
		// Draws take from a copy so removing picked entries leaves the master pool intact; a pool
		// of fewer than three entries gives a waterfall as long as the pool.
		if (masterAdNetworkArray != null && masterAdNetworkArray.size() > 0) {
			//Create a deep copy of the ads list
			ArrayList<AdManagementObject> masterAdNetworkArrayCOPY = cloneList(masterAdNetworkArray);
		
			//A maximum of 3 ads networks will be in the waterfall
			for (int x = 0; x < 3; x++) {
				
				//Only execute this if there are networks left to copy into the returnArray
				if (masterAdNetworkArrayCOPY.size() > 0) {
										
					//totalWeight keeps track of the total possible weight that can be drawn
					int totalWeight = 0;
					
					//For each network, add its weight to totalWeight
					for (int i = 0; i < masterAdNetworkArrayCOPY.size(); i++) {
						AdManagementObject ad = masterAdNetworkArrayCOPY.get(i);
						// Totals the weights of the entries not yet drawn.
						totalWeight = totalWeight + ad.getWeight();
					}
					
					//Get a random number from 1 to totalWeight
					Random r = new Random();
					// Example with weights a=3, b=1, c=2: totalWeight is 6, randomInt is in 1..6
					// and the cumulative sums are 3, 4, 6, so 1 to 3 pick a, 4 picks b and 5 to 6
					// pick c, each in proportion to its weight.
					int randomInt = r.nextInt(totalWeight) + 1;
					int cumulativeWeight = 0;
					
					//Do another lap, seeing where the new randomly selected number is in relation to the ads weighted totalWeight
					for (int i = 0; i < masterAdNetworkArrayCOPY.size(); i++) {
						AdManagementObject ad = masterAdNetworkArrayCOPY.get(i);
						cumulativeWeight += ad.getWeight();
						
						//If ad's weight falls in the range of the random number, add the ad to the waterfall and remove it from the pool
						if (cumulativeWeight >= randomInt) {
							returnArray.add(ad.getAdNetwork());
							// Removing the pick keeps the same entry from being drawn twice, and
							// the next draw sums only the remaining weights.
							masterAdNetworkArrayCOPY.remove(i);
							// Stopping here is needed because the removal shifted the later
							// indices.
							break;
						}
					}
				}
			}
		}

		Log.d(TAG, "Fallback complete: " + returnArray);
		return returnArray;
	}
	
	
	/**
	 * Ad has successfully been shown
	 * @param context
	 */
	public static void adShowing(Context context)
	{
		Log.d(TAG, "Ad is showing");
		// Only the pending flag is cleared; currentAdNetworkIndex stays where it is.
		showAdOnFail = false;
	}
	
	/**
	 * Is called when an Ad network fails and initiates the fallback waterfall
	 * @param context
	 */
	public static void adFailed(final Context context)
	{
		// Incremented before the bounds check: in a three-entry waterfall, failures at index 0 and
		// 1 move to 1 and 2, and the third failure reaches 3 and gives up.
		currentAdNetworkIndex++;
		if (currentFallbackArray != null && currentAdNetworkIndex < currentFallbackArray.size())
		{
			Log.d(TAG, "Ad failed, do fallback " + (currentAdNetworkIndex+1) + " of " + currentFallbackArray.size());
			
			   ((Activity)context).getWindow().getDecorView().getRootView().post(new Runnable() {
				     public void run() {
				    	 // Posted to the activity's root view, so the next network is tried on the
				    	 // UI thread and not inside the failing adapter's call; passing false
				    	 // makes it run only while a show request is still pending.
				    	 handleShowCommand(context, false);
				     }
				   });
		}
		else
		{
			Log.e(TAG, "All networks have failed, giving up");
			// No retry is posted on this path.
			FGLReceiver.onInterstitialAdFailed(context);
		}
	}
	
	/**
	 * Deep copy
	 * @param adList
	 * @return
	 */
	public static ArrayList<AdManagementObject> cloneList(ArrayList<AdManagementObject> adList)
	{
		// Builds a new list of new AdManagementObject instances made from each element, so
		// removals from the result never change adList.
		ArrayList<AdManagementObject> clonedList = new ArrayList<AdManagementObject>(adList.size());
	    for (AdManagementObject ad : adList)
	        clonedList.add(new AdManagementObject(ad));
	    return clonedList;
	}
	
	
	/**
	 * Restarts the waterfall at its first network
	 */
	public static void resetAdIndex()
	{
		currentAdNetworkIndex = 0;
	}
	
	/**
	 * Initialize ad networks that need early initialization
	 * @param context
	 */
	public static void preInitialize(Context context)
	{
		// Stored for the later database and download steps, which read adDisplayContext.
		adDisplayContext = context;
		// Only these two adapters are initialized this early; the rest are initialized once the
		// network list is known.
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdHeyzap"))
			AdHeyzap.init(context);	
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdChartboost"))
			AdChartboost.init(context);
	}
	
	/**
	 * Do start functions for ad networks that rely on it
	 * @param activity
	 */
	public static void start(Activity activity)
	{
		// Only AdChartboost receives lifecycle calls; without that class this hook and the stop,
		// pause and resume hooks do nothing.
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdChartboost")) {
			AdChartboost.onStart(activity);
		}
	}
	
	/**
	 * Do stop functions for ad networks that rely on it
	 * @param activity
	 */
	public static void stop(Activity activity)
	{
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdChartboost")) {
			AdChartboost.onStop(activity);
		}
	}
	
	/**
	 * Do pause functions for ad networks that rely on it
	 * @param activity
	 */
	public static void pause(Activity activity)
	{
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdChartboost")) {
			AdChartboost.onPause(activity);
		}
	}
	
	/**
	 * Do resume functions for ad networks that rely on it
	 * @param activity
	 */
	public static void resume(Activity activity)
	{
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdChartboost")) {
			AdChartboost.onResume(activity);
		}
	}
	
	/**
	 * Do back pressed functions for ad networks that rely on it
	 * @param activity
	 * @return boolean - we shouldn't call back the activity's onBackPressed or onKeyDown
	 */
	public static boolean backPressed(Activity activity)
	{
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdChartboost")) {
			// Passes on the adapter's answer so the caller can skip its own back handling when it
			// is true; without the adapter the result is false.
			return AdChartboost.onBackPressed(activity);
		}
		return false;
	}
	
	/**
	 * Touch event hook for ad networks; currently no network uses it
	 * @param event
	 */
	public static void dispatchTouchEvent(MotionEvent event)
	{
		return;
	}

	/**
	 * Get the preferred ad network from the FGL server
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void getPreferredAdNetwork(Context context)
	{
		// Refreshed on every call, including calls made after the download already ran.
		adDisplayContext = context;
		if (!networkListDownloaded)
		{
			// Set before any work, so a second call returns here even while the first task is
			// still running.
			networkListDownloaded = true; //don't ever run again
			
			String strOrientation = "portrait";
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				strOrientation = "landscape";
			
			String strMarket = "googleplay";
			String strManifestAdList = "";
			try {
				// The meta-data Bundle is read from the result. If the Bundle is missing, the
				// exception is caught and the defaults stay.
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			    Bundle bundle = ai.metaData;
			    // A missing key keeps its default.
			    strMarket = bundle.getString("fgl.market", strMarket);
			    strManifestAdList = bundle.getString("fgl.supported_ad_networks", strManifestAdList);
			} catch (Exception e) {
				Log.e(TAG, "Failed to load meta-data, exception: " + e.toString());
			}
			
			//default to meta-data (until DB and/or network allows us to override this)
			initMasterListFromManifest(strManifestAdList);
			// The manifest list goes first so a pool exists even if the database and the download
			// both fail; each later step replaces it only when it succeeds.
			Log.d(TAG, "Default to manifest: " + masterAdNetworkArray);
			
			//override with the list stored in the DB, if any
			initMasterListFromDB(strManifestAdList);
			Log.d(TAG, "Default to DB: " + masterAdNetworkArray);
			
			
			// getNetworkWeights reads the package name from index 0 and the manifest list from
			// index 3, so this order must be kept.
			String[] params = {context.getPackageName(), strMarket, strOrientation, strManifestAdList};
			// executeOnExecutor runs the task on the thread pool rather than queuing it behind
			// other AsyncTasks on the serial executor; older releases only have execute.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				(new GetNetworkWeightsTask())
				.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, params );
			}
			else {
				(new GetNetworkWeightsTask()).execute(params);
			}
		}
	}
	
	/**
	 * Initialize the master network list from the metadata list
	 * @param strList comma-delimited network name list
	 */
	static void initMasterListFromManifest(String strList)
	{
		// Every name gets weight 1, so draws from this pool are uniform; an empty string splits
		// into one empty name, which later shows as an unsupported network.
		String[] saAdList = strList.split(",");
		masterAdNetworkArray = new ArrayList<AdManagementObject>();
		for (int i = 0; i < saAdList.length; i++) {
			AdManagementObject ad = new AdManagementObject();
			ad.setAdNetwork(saAdList[i]);
			ad.setWeight(1);
			masterAdNetworkArray.add(ad);
		}
	}
	
	/**
	 * Try to read master network list from the database
	 * @param strList Manifest ad network list, used to exclude networks not in the manifest
	 */
	static void initMasterListFromDB(String strList)
	{
		AdManagementDatabaseHelper.AdManagementDatabaseCursor adCursor = null;
		try {
			// Stored rows whose network is not in the manifest are dropped, so the database cannot
			// add networks the manifest lacks.
			String[] saAdList = strList.split(",");
			AdManagementDatabaseHelper dbHelper = new AdManagementDatabaseHelper(adDisplayContext);
			adCursor = dbHelper.queryAdNetworks();
			Log.d(TAG, "Total ads in DB: " + adCursor.getCount());
			// The manifest pool is replaced only when the table has rows; an empty table leaves it
			// in place.
			if (adCursor != null && adCursor.getCount() > 0) {
				masterAdNetworkArray = new ArrayList<AdManagementObject>();
					
				while (adCursor.moveToNext()) {
					AdManagementObject ad = adCursor.getAdNetwork();
						
					if (ad != null) {
						boolean bFound = false;
						for (int j = 0; j < saAdList.length; j++) {
							if (saAdList[j].equalsIgnoreCase(ad.getAdNetwork())) {
								bFound = true;
							}
						}
						
						if (bFound)
							masterAdNetworkArray.add(ad);
					}
					
				}
			}
		}
		catch (Exception e) {
			// A failure after the pool was replaced leaves it holding only the rows read up to
			// that point.
			Log.d(TAG, "exception in initMasterListFromDB: " + e.toString());
			e.printStackTrace();
		}
		finally {
			// The cursor closes its database with it, whether or not the table had rows.
			if (adCursor != null)
				adCursor.close();
		}
	}
	
	/**
	 * Uses the same name matching as handleShowCommand; "ad4game" is accepted with nothing to do,
	 * and names with no match or no adapter class are ignored.
	 */
	static void initAdNetwork(Context context, String strNetwork)
	{
		if (strNetwork.equalsIgnoreCase("applovin") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AppLovin"))
			AppLovin.init(context);
		else if (strNetwork.equalsIgnoreCase("heyzap") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdHeyzap"))
			AdHeyzap.init(context);
		else if ((strNetwork.equalsIgnoreCase("adbuddiz") ||
				strNetwork.equalsIgnoreCase("adbudiz")) && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdBuddizMain"))
	    	AdBuddizMain.init(context);
		else if (strNetwork.equalsIgnoreCase("ad4game")) {
			// nothing to initialize
		}
		else if (strNetwork.equalsIgnoreCase("chartboost") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdChartboost"))
			AdChartboost.init(context);
		else if (strNetwork.equalsIgnoreCase("admob") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdAdMob"))
			AdAdMob.init(context);
		else if (strNetwork.equalsIgnoreCase("inmobi") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdInMobi"))
			AdInMobi.init(context);
		else if (strNetwork.equalsIgnoreCase("vungle") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdVungle"))
			AdVungle.init(context);
		else if (strNetwork.equalsIgnoreCase("mnectar") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdMNectar"))
			AdMNectar.init(context);
		else if (strNetwork.equalsIgnoreCase("amazon") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdAmazon"))
			AdAmazon.init(context);
		else if (strNetwork.equalsIgnoreCase("wildtangent") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdWildTangent"))
			AdWildTangent.init(context);
		else if (strNetwork.equalsIgnoreCase("batch") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdBatch"))
			AdBatch.init(context);
		else if (strNetwork.equalsIgnoreCase("appodeal") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdAppodeal"))
			AdAppodeal.init(context);
		else if (strNetwork.equalsIgnoreCase("fgl_crosspromo") && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdFGLCrossPromo"))
			AdFGLCrossPromo.init(context);
	}
	
	/**
	 * Get FGL network weighted preferences
	 * @param params
	 */
	static void getNetworkWeights(String[] params) {
		long startingTime = System.currentTimeMillis();

		String strPackageName = params[0];
		String strManifest = params[3];
		// The escaped comma splits exactly like split(",") in the other methods.
		String[] saManifestArray = strManifest.split("\\,");
		
		Log.d(TAG, "showPreferredAdNetwork: manifest - " + strManifest);

		// The package name fills the template placeholder, giving a per-app request URI.
		String requestString = AD_NETWORK_URI.replaceAll("%PACKAGE%", strPackageName);
		Log.d(TAG, "Get networks: " + requestString);
		
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)(new URL(requestString)).openConnection();
			byte[] cbArray = new byte[1024];
			connection.setRequestMethod("GET");
			// A read that stalls for more than 10 seconds throws and ends in the outer catch,
			// keeping the current pool.
			connection.setReadTimeout(10000);
			connection.connect();
			BufferedInputStream inReader = new BufferedInputStream(connection.getInputStream());
			ByteArrayOutputStream responseWriter = new ByteArrayOutputStream();
			int nReadBytes;
			
			// read returns -1 at end of stream, so the loop stops on the first count that is not
			// positive.
			do {
				nReadBytes = inReader.read(cbArray);
				if (nReadBytes > 0) {
					responseWriter.write(cbArray, 0, nReadBytes);
				}
			}
			while (nReadBytes > 0);
			
			byte[] downloadedData = responseWriter.toByteArray();
			
			// For error statuses getInputStream has already thrown, so a code read here comes from
			// a response whose body was read.
			Integer nHTTPCode = connection.getResponseCode();
			
			responseWriter.close();
			inReader.close();

			// Decoded with the platform default charset, which is UTF-8 on Android.
			String result = new String(downloadedData);
			
			Log.d(TAG, "HTTP request executed in " + (System.currentTimeMillis() - startingTime) + " ms");
			Log.d(TAG, "Response code: " + nHTTPCode);
			Log.d(TAG, "Result: " + result);
			
			try {
				JSONObject jsonPayload = new JSONObject(result);
				// A payload without "interstitialNetworks" throws here, before the pool is
				// touched, and skips the config and reward steps below.
				JSONArray showNetworks = jsonPayload.getJSONArray("interstitialNetworks");
				boolean bChartboostIncluded = false;
				boolean bInMobiIncluded = false;
				boolean bFGLCrossPromoIncluded = false;
				boolean bAppodealEnabled = false;
				Log.d(TAG, "Show networks received: ");
				Log.d(TAG, showNetworks.toString(4));
				// From here the pool is rebuilt only from this response; a parse error later in
				// the loop leaves it partly filled.
				masterAdNetworkArray = new ArrayList<AdManagementObject>();
				AdManagementDatabaseHelper dbHelper = null;
				try {
					dbHelper = new AdManagementDatabaseHelper(adDisplayContext);
					// Stored rows are cleared first so the database mirrors this response; if the
					// helper fails, dbHelper is null and every insert below is skipped.
					dbHelper.deleteAdNetworks();
				}
				catch (Exception e) {
					dbHelper = null;
					Log.d(TAG, "exception wiping database: " + e.toString());
					e.printStackTrace();
				}
				
				// The "appodeal" entry counts as enabled only if its adapter exists, isConfigured
				// is true and an entry has weight above 0; the scan stops at the first such entry
				// and skips malformed ones.
				if (AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdAppodeal") && AdAppodeal.isConfigured(adDisplayContext)) {
					Log.d(TAG, "Appodeal mediation is available");
					for (int i = 0; !bAppodealEnabled && i < showNetworks.length(); i++) {
						try {
							JSONObject curAdJSON = showNetworks.getJSONObject(i);
							if (curAdJSON.getString("network").equals("appodeal")) {
								if (curAdJSON.getInt("weight") > 0) {
									bAppodealEnabled = true;
									Log.d(TAG, "Appodeal mediation is enabled");
								}
							}
						}
						catch (Exception e) {}
					}
				}
				
				for (int i = 0; i < showNetworks.length(); i++) {
					JSONObject curAdJSON = showNetworks.getJSONObject(i);
					AdManagementObject curAdObject = new AdManagementObject();
					curAdObject.setAdNetwork(curAdJSON.getString("network"));
					curAdObject.setWeight(curAdJSON.getInt("weight"));
					
					boolean bFound = false;
					for (int j = 0; j < saManifestArray.length; j++) {
						if (saManifestArray[j].equalsIgnoreCase(curAdObject.getAdNetwork())) {
							bFound = true;
						}
					}

					//skip networks that Appodeal mediates
					if (bFound && bAppodealEnabled) {
						// These six names leave the pool while the "appodeal" entry is enabled;
						// the "appodeal" entry itself stays if the manifest lists it.
						if (curAdObject.getAdNetwork().equals("chartboost") ||
								curAdObject.getAdNetwork().equals("heyzap") ||
								curAdObject.getAdNetwork().equals("applovin") ||
								curAdObject.getAdNetwork().equals("mnectar") ||
								curAdObject.getAdNetwork().equals("amazon") ||
								curAdObject.getAdNetwork().equals("admob")) {
							Log.d(TAG, "network " + curAdObject.getAdNetwork() + " is managed by Appodeal, exclude from FGL mediation");
							bFound = false;
						}
					}

					
					// Entries with zero or negative weight are skipped, so every server entry in
					// the pool has positive weight, which keeps totalWeight in
					// createWeightedAdArray above 0.
					if (bFound && curAdObject.getWeight() > 0) {
						masterAdNetworkArray.add(curAdObject);
						
						if (dbHelper != null) {
							try {
								dbHelper.insertAdNetwork(curAdObject);
							}
							catch (Exception e) {
								Log.d(TAG, "exception adding to database: " + e.toString());
								e.printStackTrace();
							}
						}
						
						
						// These flags record what the server already supplied, so the additions
						// below don't insert the same network twice.
						if (curAdObject.getAdNetwork().equals("chartboost")) {
							bChartboostIncluded = true;
						}
						if (curAdObject.getAdNetwork().equals("inmobi")) {
							bInMobiIncluded = true;
						}
						if (curAdObject.getAdNetwork().equals("fgl_crosspromo")) {
							bFGLCrossPromoIncluded = true;
						}
					}
				}
				
				// If the server left out "chartboost" but its adapter exists, isNeeded returns
				// true and the manifest lists it, it is added with weight 1.
				if (!bChartboostIncluded && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdChartboost") && AdChartboost.isNeeded(adDisplayContext)) {
					AdManagementObject curAdObject = new AdManagementObject();
					curAdObject.setAdNetwork("chartboost");
					curAdObject.setWeight(1);
					
					boolean bFound = false;
					for (int j = 0; j < saManifestArray.length; j++) {
						if (saManifestArray[j].equalsIgnoreCase(curAdObject.getAdNetwork())) {
							bFound = true;
						}
					}
					
					if (bFound) {
						Log.d(TAG, "include Chartboost");
						masterAdNetworkArray.add(curAdObject);
						
						if (dbHelper != null) {
							try {
								dbHelper.insertAdNetwork(curAdObject);
							}
							catch (Exception e) {
								Log.d(TAG, "exception adding to database: " + e.toString());
								e.printStackTrace();
							}
						}
					}
				}

				// The same rule adds "inmobi", with weight 2.
				if (!bInMobiIncluded && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdInMobi") && AdInMobi.isNeeded(adDisplayContext)) {
					AdManagementObject curAdObject = new AdManagementObject();
					curAdObject.setAdNetwork("inmobi");
					curAdObject.setWeight(2);
					
					boolean bFound = false;
					for (int j = 0; j < saManifestArray.length; j++) {
						if (saManifestArray[j].equalsIgnoreCase(curAdObject.getAdNetwork())) {
							bFound = true;
						}
					}
					
					if (bFound) {
						Log.d(TAG, "include InMobi");
						masterAdNetworkArray.add(curAdObject);
						
						if (dbHelper != null) {
							try {
								dbHelper.insertAdNetwork(curAdObject);
							}
							catch (Exception e) {
								Log.d(TAG, "exception adding to database: " + e.toString());
								e.printStackTrace();
							}
						}
					}
				}

				if (!bFGLCrossPromoIncluded && AdsorbUtils.doesClassExist("com.sysafen.sdk.showAd.AdFGLCrossPromo")) {
					
					int nFGLWeight = 0;
					try {
				    	ApplicationInfo app = adDisplayContext.getPackageManager().getApplicationInfo(adDisplayContext.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				    	Bundle bundle = app.metaData;
					    try {
					    	// Missing meta-data or a missing key leaves the weight at 0, and
					    	// nothing is added.
					    	nFGLWeight = bundle.getInt("fgl.adsorb.crosspromo_weight", 0);
						} catch (Exception ex) {
							long nGenericFGLWeight = bundle.getLong("fgl.adsorb.crosspromo_weight", 0);
							nFGLWeight = (int)nGenericFGLWeight;
						}
					} catch (Exception e) {}
			         
					// Unlike the two additions above, this entry needs no match in the manifest
					// list.
					if (nFGLWeight > 0) {
						AdManagementObject curAdObject = new AdManagementObject();
						curAdObject.setAdNetwork("fgl_crosspromo");
						curAdObject.setWeight(nFGLWeight);
						
						Log.d(TAG, "include FGL cross-promotion interstitials");
						masterAdNetworkArray.add(curAdObject);
						
						if (dbHelper != null) {
							try {
								dbHelper.insertAdNetwork(curAdObject);
							}
							catch (Exception e) {
								Log.d(TAG, "exception adding to database: " + e.toString());
								e.printStackTrace();
							}
						}
					}
				}
				
				// The configuration name, when present, is logged as a session event.
				if (jsonPayload.has("configurationName")) {
					String strConfigName = jsonPayload.getString("configurationName");
					if (strConfigName != null)
						AdsorbEvent.logSessionEvent("config", strConfigName);
				}
				
				if (jsonPayload.has("config"))
				{
					JSONObject serverConfig = jsonPayload.getJSONObject("config");
					if (serverConfig != null) {
						Log.d(TAG, "Config received: ");
						Log.d(TAG, serverConfig.toString(4));
						try {
							// Failures while applying the server config are ignored, so the
							// network list already built is kept.
							FGLReceiver.setServerConfig(serverConfig);
						} catch (Exception e) {}
					}
				}
				try {
					// The whole payload goes to the reward manager; the cast needs
					// adDisplayContext to be an Activity, and any failure is ignored.
					RewardNetworkManager rewardNetworkManager = RewardNetworkManager.getInstance((Activity) adDisplayContext);
					rewardNetworkManager.setServerData((Activity) adDisplayContext, jsonPayload);
				} catch (Exception e) {}
				
				
			} catch (JSONException e) {
				Log.e(TAG, "Preferred network parsing fail = " + e.getMessage());
			}
			
		} catch (Exception ex) {
			// Network or I/O failures keep the manifest or database pool, and the UI step below
			// still runs.
			Log.e(TAG, "Failed to fetch data from server: " + ex.getMessage());
		}
		if (connection != null)
			connection.disconnect();

		Log.d(TAG, "MasterList: " + masterAdNetworkArray);
		((Activity)adDisplayContext).getWindow().getDecorView().getRootView().post(new Runnable() {
			     public void run() {
			 		// Runs on the UI thread whether or not the download succeeded, initializing
			 		// every entry in the pool before the app is told it can request interstitials.
			 		for (int i = 0; i < masterAdNetworkArray.size(); i++) {
			 			String strNetwork = masterAdNetworkArray.get(i).getAdNetwork();
			 			initAdNetwork(adDisplayContext, strNetwork);
			 		}
			    	 
			    	 //let the app know it's safe to call showInterstitial
			    	if (adDisplayContext != null)
			    		FGLReceiver.onInterstitialAdsAvailable(adDisplayContext);
			     }
		});
		
	}
	
	
	/**
	 * Downloads the network weights in the background
	 */
	static class GetNetworkWeightsTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// Runs on the background thread; getNetworkWeights posts its own UI-thread work, so
			// this task needs no onPostExecute.
			getNetworkWeights(params);
			return null;
		}
	}
}
