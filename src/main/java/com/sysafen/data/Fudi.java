/*
 * Produces a stable identifier string made of a one-letter source code followed by a UUID. It
 * caches the result in static fields and persists it in private shared preferences. get returns
 * the in-memory value first, then any stored value. Otherwise it tries the Android ID, the
 * ro.serialno property, the telephony device ID and the Wi-Fi MAC address in that order, hashing
 * the first usable one into a name-based UUID. If every source fails it uses a random UUID, and
 * saveFudi writes each newly chosen value back so later runs reuse it.
 */
package com.sysafen.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.sysafen.identifier.SystemPropertiesProxy;

import java.util.UUID;

/**
 * Persistent device identifier, prefixed by a one-letter type telling which source it was derived from.
 */

public class Fudi {
    /**
     * Process-wide cache shared by get and getType; an empty _fudi means nothing has been loaded
     * or derived yet.
     */
    private static String _fudiType = "";
    private static String _fudi = "";

    protected static final String PREFS_FILE = "fudi";
    protected static final String PREFS_DEVICE_ID = "fudi";
    protected static final String PREFS_DEVICE_ID_TYPE = "fudi_type";
    
    /**
     * Calls get only to fill the cache, so the type letter is set even on first use.
     */
    public static String getType(Context c){
    	get(c);
    	return _fudiType;
    }

	public static String get(Context c) {
		if(!_fudi.equals("")) {
			return _fudiType + _fudi;
		}
		
		final SharedPreferences prefs = c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		final String id = prefs.getString(PREFS_DEVICE_ID, null );
		final String idtype = prefs.getString(PREFS_DEVICE_ID_TYPE, null);
		// A stored id wins over every hardware source, so the identifier stays the same once
		// written.
		if(id != null){
			_fudiType = idtype;
			_fudi = id;
			saveFudi(c);
		}else{
			String sID = null;
			try{
				sID = android.provider.Settings.Secure.getString(c.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			    // nameUUIDFromBytes turns the UTF-8 bytes into a 36-character MD5-based UUID, so
			    // the same input always gives the same id and the raw value is not what gets
			    // stored.
			    if (sID != null && !sID.equals("") && !sID.equals("9774d56d682e549c")){
			    	_fudiType = "w";
			        _fudi = (UUID.nameUUIDFromBytes(sID.getBytes("utf8"))).toString();
			        return saveFudi(c);
			    }
			}catch(Exception e){
				//squelch and fall through to the next try:
			}
			try{
			    sID = SystemPropertiesProxy.get(c, "ro.serialno");
			    if (sID != null && !sID.equals("")){
			    	_fudiType = "v";
			        _fudi = (UUID.nameUUIDFromBytes(sID.getBytes("utf8"))).toString();
			        return saveFudi(c);
			    }
			}catch(Exception e){
				//squelch and fall through to the next try:
			}
			try{
				TelephonyManager telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
			    sID = telephonyManager.getDeviceId();
			    if (sID != null && !sID.equals("")){
			    	_fudiType = "x";
			        _fudi = (UUID.nameUUIDFromBytes(sID.getBytes("utf8"))).toString();
			        return saveFudi(c);
			    }
			}catch(Exception e){
				//squelch and fall through to the next try:
			}
			try{
				WifiManager wimanager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
				WifiInfo  wInfo = wimanager.getConnectionInfo();
				sID = wInfo.getMacAddress();
			    // Accepts 17 characters, as in colon-separated form, or 12 bare hex digits; any
			    // other length falls through to the random fallback.
			    if (sID != null && (sID.length() == 17 || sID.length() == 12)){
			    	_fudiType = "y";
			        _fudi = (UUID.nameUUIDFromBytes(sID.getBytes("utf8"))).toString();
			        return saveFudi(c);
			    }
			}catch(Exception e){
				//squelch and fall through to the random fallback:
			}
			// A random UUID cannot be recomputed, so only the saved copy keeps this id stable
			// across launches.
			_fudiType = "z";
			_fudi = (UUID.randomUUID()).toString();
			return saveFudi(c);
		}
		return _fudiType + _fudi;
	}
	
	private static String saveFudi(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		prefs.edit().putString(PREFS_DEVICE_ID, _fudi).putString( PREFS_DEVICE_ID_TYPE, _fudiType ).commit();
		return _fudiType + _fudi;
	}
}
