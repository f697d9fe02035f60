/*
 * Captures the install referrer broadcast, parses its query-style string into key/value pairs and
 * persists them in a private preferences file named .referral. retrieveReferral reads that file
 * back for other code, so referral data exists only after a broadcast has been handled. The raw
 * intent is also forwarded to an achievement network class when that class is present at runtime.
 */
package com.sysafen.extensions.referral.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.achievement.TapstreamAchievementNetwork;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver {
    private static final String TAG = "FGLSDK::ReferralReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: triggered");

        // Touch the extras so a malformed bundle fails here and the broadcast is ignored
        try{
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                extras.containsKey(null);
            }
        }
        catch(Exception e){
            return;
        }
        Log.d(TAG, "Action is " + intent.getAction());

        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            String referrer;
            referrer = intent.getStringExtra("referrer");
            Log.d(TAG, "Referrer is " + referrer);

            // A missing or empty referrer returns without storing anything, so earlier stored
            // values stay.
            if ((referrer == null) || (referrer.length() == 0)) {
                return;
            }

            // we must decode here
            try {
                // Decoded once before splitting, so an encoded & or = inside a value acts as a
                // separator; a malformed percent escape aborts with nothing stored.
                referrer = URLDecoder.decode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return;
            }

            Log.d(TAG, "URL Decoded: " + referrer);
            Map<String, String> refObj = new HashMap<String, String>();

            // Worked example: "utm_source=abc&flag" yields utm_source=abc, tag=abc and flag=true;
            // a string with no = at all, such as "abc", is kept whole as the tag.
            if (referrer.contains("=")) {
                String[] pairs = referrer.split("&");
                for (String pair : pairs) {
                    // Limit 2 keeps any further = in the value, so a=b=c stores a as b=c.
                    String[] data = pair.split("=", 2);
                    if (data.length == 1) {
                        refObj.put(data[0], "true");
                    } else {
                        if (data[0].equals("utm_source")) {
                            refObj.put("tag", data[1]);
                        }
                        refObj.put(data[0], data[1]);
                    }
                }

            } else {
                refObj.put("tag", referrer);
            }

            // Added after parsing, so it overwrites any raw_referrer key taken from the referrer
            // itself.
            refObj.put("raw_referrer", referrer);

            storeReferral(context, refObj);
            Log.d(TAG, "referral stored");


            if (AdsorbUtils.doesClassExist("com.sysafen.sdk.achievement.TapstreamAchievementNetwork")) {
                Log.d(TAG, "Forward to Tapstream");
                TapstreamAchievementNetwork.onReceiveReferral(context, intent);
            }

        }

    }

    public static void storeReferral(Context context, Map<String, String> referral) {

        // Keys are added or overwritten but never removed, so keys from an earlier referral remain
        // beside new ones; commit writes synchronously.
        SharedPreferences prefs = context.getSharedPreferences(".referral", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : referral.keySet()) {
            String value = referral.get(key);
            if (value != null) {
                editor.putString(key, value);
            }
        }
        Log.d(TAG, "Storing referral in file");
        editor.commit();
    }

    public static Map<String, String> retrieveReferral(Context context) {
        SharedPreferences settings = context.getSharedPreferences(".referral", Context.MODE_PRIVATE);
        Log.d(TAG, "retrieveReferral: loading referral from file");
        Map<String, ?> allEntries = settings.getAll();
        Map<String, String> referral = new HashMap<String, String>();
        for (String key : allEntries.keySet()) {
            // The cast assumes String values, which holds for everything storeReferral writes.
            String value = (String) allEntries.get(key);
            if (value != null) {
                Log.d(TAG, " " + key + "=" + value);
                referral.put(key, value);
            }
        }
        Log.d(TAG, "retrieveReferral: done");
        return referral;
    }
}
