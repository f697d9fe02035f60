/*
 * Represents an app session as a root tracked event and keeps the most recently created session in
 * a static field. Creating a session stores a "boot" event with no parent; its string1 is the
 * market, or "unknown", and its meta is a JSON snapshot of device details. Impressions created
 * through logImpression become child events that name the session as their parent.
 */
package com.sysafen.adsorb.tracking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONObject;

public class SessionTracker extends ImpressionTracker 
{
	/**
	 * Replaced on every createNewSession call and never cleared; it is null until the first
	 * session is created.
	 */
	static SessionTracker _instance;
	
	public static SessionTracker getInstance()
	{
		return _instance;
	}
	
	public static SessionTracker createNewSession(Context activityContext, String packageName, String advertisingId, ImpressionEventListener listener)
	{
		_instance = new SessionTracker(activityContext, packageName, advertisingId, listener);
		return _instance;
	}
	
	public static SessionTracker createNewSession(Context activityContext, String packageName, String advertisingId, String market, ImpressionEventListener listener)
	{
		_instance = new SessionTracker(activityContext, packageName, advertisingId, market, listener);
		return _instance;
	}
	
	protected SessionTracker(Context activityContext, String packageName, String advertisingId, ImpressionEventListener listener) 
	{
		// deviceData is static, so it can be evaluated inside the super arguments before the
		// object is initialised.
		super(packageName, "boot", null, "unknown", advertisingId, null, deviceData(activityContext), null, listener);
	}
	
	protected SessionTracker(Context activityContext, String packageName, String advertisingId, String market, ImpressionEventListener listener) 
	{
		super(packageName, "boot", null, market, advertisingId, null, deviceData(activityContext), null, listener);
	}
	
	/**
	 * The child gets no listener and reads this session's eventId at construction. An impression
	 * logged before the session id arrives is therefore stored without a parent.
	 */
	public ImpressionTracker logImpression(String eventName, String slotName, String network, String param, String meta)
	{
		return new ImpressionTracker(packageName, eventName, slotName, network, advertisingId, param, meta, this, null);
	}
    
    /**
     * Permits the reference to densityDpi, a JELLY_BEAN_MR1 field; the runtime SDK check below
     * guards its actual use.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
    static String deviceData(Context activityContext)
    {    	
    	// Each group of keys is filled in its own try block, so a failure in one group drops only
    	// that group; if every group fails, the result is "{}".
    	JSONObject json = new JSONObject();
    	
    	// Build details
    	try 
    	{
    		json.put("Build.ID", android.os.Build.ID);
    		json.put("Build.VERSION.SDK_INT", android.os.Build.VERSION.SDK_INT);
    		json.put("Build.VERSION.RELEASE", android.os.Build.VERSION.RELEASE);
    		json.put("Build.BRAND", android.os.Build.BRAND);
    		json.put("Build.HARDWARE", android.os.Build.HARDWARE);
    		json.put("Build.MANUFACTURER", android.os.Build.MANUFACTURER);
    	}
    	catch (Exception e) {}
		
		// Get details from DisplayMetrics
		try 
		{
			// The cast needs an Activity context; any other context throws a ClassCastException,
			// and the width and height keys are left out.
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)activityContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			json.put("DisplayMetrics.widthPixels",  dm.widthPixels );
			json.put("DisplayMetrics.heightPixels",  dm.heightPixels );
		}
		catch (Exception e) {}		
		
    	// Get details from Configuration
    	try 
    	{
    		Configuration config = activityContext.getResources().getConfiguration();
    		
    		json.put("Configuration.locale", config.locale.toString());
    		
    		// screenWidthDp and screenHeightDp exist from API 13 and densityDpi from API 17, so
    		// devices below those levels omit those keys.
    		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    			json.put("Configuration.screenWidthDp", config.screenWidthDp);
    			json.put("Configuration.screenHeightDp", config.screenHeightDp);
    		}
    		
    		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    			json.put("Configuration.densityDpi", config.densityDpi);
    		}
    		
    		json.put("Configuration.fontScale", config.fontScale);
    		json.put("Configuration.touchscreen", config.touchscreen);
    		json.put("Configuration.mcc", config.mcc);
    		json.put("Configuration.mnc", config.mnc);
    		json.put("Configuration.uiMode", config.uiMode);
    		json.put("Configuration.screenLayout", config.screenLayout);
		}
		catch (Exception e) {}
    	
    	return json.toString();
    }
}
