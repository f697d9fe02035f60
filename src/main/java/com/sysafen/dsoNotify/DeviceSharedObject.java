/*
 * Fetches per-device settings from a remote service and holds them in a plain object.
 * getFromServer sends a GET request with the identifier, package name and context as custom
 * headers. It reads the whole body as text, parses it as JSON, and copies each entry of subObjects
 * into data and each entry of serverSettings into the private settings map. Any failure yields a
 * fresh, empty object whose fromServer flag stays false, so callers can test that flag instead of
 * catching errors.
 */
package com.sysafen.dsoNotify;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceSharedObject {
	public static final String SERVER_URI = "https://data-service.example/";
	public static final String API_URI = SERVER_URI + "event";
	public static final String TAG = "FGLSDK::DeviceSharedObject";
	
	/**
	 * Set to true only as the last step of a fully successful fetch.
	 */
	public Boolean fromServer = false;
	public HashMap<String,Object> data = new HashMap<String,Object>();
	private HashMap<String,Object> serverSettings = new HashMap<String,Object>();
	public JSONArray packageNames = new JSONArray();
	public void putSubObject(String key, Object data){
		this.data.put(key, data);
	}
	public void putServerSetting(String key, Object data){
		this.serverSettings.put(key, data);
	}

	public static DeviceSharedObject getFromServer(String fudi, String packageName, String mobileContext){
		HttpClient httpClient = new DefaultHttpClient();
		// timestamp query parameter avoids cached responses
		HttpGet getReq = new HttpGet(SERVER_URI + "?" + (new Date().getTime()));
		getReq.addHeader(new BasicHeader("dso-fudi", fudi));
		getReq.addHeader(new BasicHeader("dso-package", packageName));
		getReq.addHeader(new BasicHeader("dso-ctx", mobileContext));
		Log.d(TAG, "Fetching from server");
		DeviceSharedObject output;
		try{
			HttpResponse response = httpClient.execute(getReq);
			InputStream iStream = response.getEntity().getContent();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(iStream));
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		        sb.append(line + "\n");
		    }
		    iStream.close();
		    String jsonString = sb.toString();
		    JSONObject result = new JSONObject(jsonString);
		    // A body without subObjects counts as an error; the thrown exception lands in the
		    // catch below, the same as a network or parse failure.
		    if(!result.has("subObjects")){
		    	throw new Exception("API Error: " + jsonString);
		    }
		    output = new DeviceSharedObject();
		    JSONObject subObjects = (JSONObject) result.get("subObjects"); 
		    Log.d(TAG, "Got data");
		    Iterator<?> keys = subObjects.keys();
		    while(keys.hasNext()){
		        String key = (String)keys.next();
		        Log.d(TAG, key + ":" + subObjects.get(key).toString());
		        output.putSubObject(key,subObjects.get(key));
		    }
		    if(result.has("serverSettings")){
			    JSONObject serverSettings = (JSONObject) result.get("serverSettings"); 
			    Iterator<?> serverKeys = serverSettings.keys();
			    while(serverKeys.hasNext()){
			        String key = (String)serverKeys.next();
			        output.putServerSetting(key,serverSettings.get(key));
			    }
		    }
		    // getJSONArray throws when packageNames is missing, so the partly filled object is
		    // dropped and replaced by an empty one in the catch.
		    output.packageNames = result.getJSONArray("packageNames");
		    output.fromServer=true;
		}catch(Exception ex){
			Log.e(TAG, "Failed to fetch data from server: " + ex.toString() );
			output = new DeviceSharedObject();
		}
		// Runs after both the success and failure paths, closing the client's connections before
		// returning.
		httpClient.getConnectionManager().shutdown();
		return output;
	}	
}
