/*
 * Registers the device with Google Cloud Messaging, reports the registration to a push server over
 * HTTP, and keeps the resulting ID in shared preferences tied to the app's version code. register
 * and unregister check Play Services and read the stored ID on the caller's thread, then hand the
 * GCM call and the server POST to an AsyncTask. All state lives in static fields written by the
 * public entry points and read later by the tasks. The context, sender ID and channel a task uses
 * are therefore those set by the most recent call. checkIfSignedUp stands apart: it makes a
 * blocking GET and returns the server's status text.
 */
package com.sysafen.extensions.pushnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.sysafen.data.Fudi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FGLPushClientRegister 
{
	private static final String TAG = "FGLSDK::FGLPushClientRegister";
	public static final String KEY = "registerFunctionKey";
	/**
	 * Set by register and unregister and read later by the background tasks and the preference
	 * helpers, so it must stay usable until those tasks finish.
	 */
	public static Context m_appContext = null;

	// GCM, senderId is the project number that you acquired from the Google API Console.
	public static GoogleCloudMessaging m_gcm;
	/**
	 * Holds the ID read from preferences, or the new one from GCM once RegisterInBackgroundTask
	 * gets it; an empty value means no valid stored registration.
	 */
	public static String m_regid;
	public static String m_senderId;

	/**
	 * Sent as the channel field to the server; if it is still null at send time it is set to
	 * HiddenObject and keeps that value afterwards.
	 */
	public static String m_channel;

	// Request code for the Google Play Services error dialog
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Preference keys that storeRegistrationId writes together and clearRegistrationId removes
	 * together, so a stored ID normally comes with a matching version.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String FGL_REGISTER_URL = "https://notifications.push-service.example/subscribe";
    public static final String FGL_UNREGISTER_URL = "https://notifications.push-service.example/unsubscribe";
    public static final String FGL_CHECK_URL = "https://notifications.push-service.example/status";

	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Affects every server call made after it, including one from a background task that has been
	 * queued but has not yet run.
	 */
	public static void setChannel(String channel)
	{
		m_channel = channel;
	}

	/**
	 * Returns at once. When no valid stored ID exists, registration, the server notice and, once
	 * the server has the ID, local storage happen later on a background thread.
	 */
	public static void register(Context context, String senderId)
	{
		Log.d(TAG, "register");
		
		// Stored before checkPlayServices, which reads this static field rather than the
		// parameter.
		m_appContext = context;

		try
		{
			m_senderId = senderId;
			Log.d(TAG, "register - " + m_senderId);

			if(checkPlayServices())
			{
				m_gcm = GoogleCloudMessaging.getInstance(m_appContext);
				m_regid = getRegistrationId(m_appContext);

				// Example: prefs hold an ID saved under version code 3 while the app is now at 4,
				// so getRegistrationId returns empty and a new registration starts.
				if(m_regid.isEmpty())
				{
					new RegisterInBackgroundTask().execute();
				}
				else
				{
					Log.i(TAG, "Already registered - " + m_regid);
				}
			}
			else
			{
				Log.e(TAG, "Google Play Services not found");
			}
		}
		catch(Exception e)
		{
			Log.d(TAG, "Exception in register: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors register but starts work only when a valid stored ID exists; an ID saved under an
	 * older version code counts as absent, so nothing is sent to GCM or the server.
	 */
	public static void unregister(Context context, String senderId)
	{
		Log.d(TAG, "unregister");

		m_appContext = context;
		
		try
		{
			m_senderId = senderId;
			Log.d(TAG, "unregister - " + m_senderId);

			if(checkPlayServices())
			{
				m_gcm = GoogleCloudMessaging.getInstance(m_appContext);
				m_regid = getRegistrationId(m_appContext);

				if(!m_regid.isEmpty())
				{
					new UnregisterInBackgroundTask().execute();
				}
				else
				{
					Log.i(TAG, "Not registered");
				}
			}
			else
			{
				Log.e(TAG, "Google Play Services not found");
			}
		}
		catch(Exception e)
		{
			Log.d(TAG, "Exception in unregister: " + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only for ConnectionResult.SUCCESS. For a recoverable error it shows Google's
	 * resolution dialog, which needs m_appContext to be an Activity because of the cast; in every
	 * failure case the caller skips the task.
	 */
	private static boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_appContext);
		if(resultCode != ConnectionResult.SUCCESS)
		{
			if(GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)m_appContext, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.e(TAG, "checkPlayServices: this device is not supported.");
			}
			return false;
		}
		return true;
	}

	// Get the stored registration ID.
	private static String getRegistrationId(Context context)
	{
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if(registrationId.isEmpty())
		{
			Log.i(TAG, "Registration not found.");
			return "";
		}
		
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing registration ID isn't guaranteed to work with
		// the new app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if(registeredVersion != currentVersion)
		{
			Log.i(TAG, "App version changed.");
			return "";
		}
		
		return registrationId;
	}

	private static SharedPreferences getGCMPreferences(Context context)
	{
		// The file name comes from the context's class name, so an Activity and the Application
		// read different files; register, unregister and the task's storage must use the same
		// context class.
		return context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * Returns the installed versionCode; if the app's own package cannot be found, the failure
	 * becomes an unchecked RuntimeException.
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Runs off the main thread because m_gcm.register and the HTTP POST both block. Only
	 * IOException from GCM is caught here, since the server call reports failure through its
	 * return value.
	 */
	private static class RegisterInBackgroundTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				if(m_gcm == null)
				{
					m_gcm = GoogleCloudMessaging.getInstance(m_appContext);
				}
				m_regid = m_gcm.register(m_senderId);
				Log.d(TAG, "RegisterInBackgroundTask: device registered, registration ID=" + m_regid);
				
				// Send the registration ID to the server, and persist it once the server has it -
				// no need to register again. Otherwise the next register call tries again.
				if (sendRegistrationIdToBackend())
					storeRegistrationId();
			}
			catch(IOException e)
			{
				Log.e(TAG, "exception in RegisterInBackgroundTask:" + e.toString());
			}
			return null;
		}
	}
	
	/**
	 * m_gcm is recreated if null because the task reads the static when it runs, not when it is
	 * created. unregister takes no sender ID, so it ends the app's GCM registration as a whole
	 * before the server is told.
	 */
	private static class UnregisterInBackgroundTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				if(m_gcm == null)
				{
					m_gcm = GoogleCloudMessaging.getInstance(m_appContext);
				}
				m_gcm.unregister();
				Log.d(TAG, "UnregisterInBackgroundTask: device unregistered");
				
				// The local ID is cleared only after the GCM unregister and the server's unsubscribe
				// succeed. A failure leaves it stored, so unregister can be retried.
				if (sendUnregistrationIdToBackend())
					clearRegistrationId();
			}
			catch(IOException e)
			{
				Log.e(TAG, "exception in UnregisterInBackgroundTask:"+e.toString());
			}
			return null;
		}
	}

	/**
	 * Posts package, device, registration and channel as a UTF-8 form. Returns true as soon as the
	 * response body has been read, whatever the HTTP status, and false on any exception such as no
	 * network.
	 */
	private static boolean sendRegistrationIdToBackend()
	{
		try
        {
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(FGL_REGISTER_URL);
            ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
            
            list.add(new BasicNameValuePair("package", m_appContext.getPackageName()));
            list.add(new BasicNameValuePair("device", Fudi.get(m_appContext)));
            list.add(new BasicNameValuePair("registration", m_regid));
            if(m_channel == null)
				m_channel = "HiddenObject";
            list.add(new BasicNameValuePair("channel", m_channel));

            Log.d(TAG, "sendRegistrationIdToBackend - " + list);

            request.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
            HttpResponse response = client.execute(request);

            // Handle response back from script
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuilder = new StringBuilder();
            String line;

            // Reads the body line by line and appends a newline after each line; the text is only
            // logged, never parsed.
            while ((line = reader.readLine()) != null)
            {
                stringBuilder.append(line + "\n");
            }

            inputStream.close();

            String resultString = stringBuilder.toString();
            Log.d(TAG, "sendRegistrationIdToBackend result: " + resultString);
            return true;
        }
        catch(Exception e)
        {
        	Log.e(TAG, "sendRegistrationIdToBackend: failed to register: " + e.getMessage());
        	return false;
        }
	}

	/**
	 * Builds the same request as the register POST but without the registration field, so the
	 * server must find the entry by package, device and channel. True means a response was read,
	 * not that the server removed anything.
	 */
	private static boolean sendUnregistrationIdToBackend()
	{
		try
        {
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(FGL_UNREGISTER_URL);

            ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();

            list.add(new BasicNameValuePair("package", m_appContext.getPackageName()));
            list.add(new BasicNameValuePair("device", Fudi.get(m_appContext)));
            if(m_channel == null)
				m_channel = "HiddenObject";
            list.add(new BasicNameValuePair("channel", m_channel));

            Log.d(TAG, "sendUnregistrationIdToBackend - " + list);

            request.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
            HttpResponse response = client.execute(request);

            // Handle response back from script
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null)
            {
                stringBuilder.append(line + "\n");
            }

            inputStream.close();

            String resultString = stringBuilder.toString();
            Log.d(TAG, "sendUnregistrationIdToBackend result: " + resultString);
            return true;
        }
        catch(Exception e)
        {
        	Log.e(TAG, "sendUnregistrationIdToBackend: failed to register: " + e.getMessage());
        	return false;
        }
	}
	
	/**
	 * Blocks the calling thread for the whole request. The query uses the channel argument, not
	 * m_channel, and String.valueOf turns a null channel into the text null. Example: channel news
	 * gives device=…&channel=news. Returns the status from a JSON body, or an empty string when
	 * the request fails, the body is not JSON or status is missing.
	 */
	public static String checkIfSignedUp(Context context, String channel)
	{
		String statusResult = "";
		
		try
        {
			if(m_channel == null)
				m_channel = "HiddenObject";
			
            HttpClient client = new DefaultHttpClient();
            
            String query = "device=" + URLEncoder.encode(String.valueOf(Fudi.get(context)), "UTF-8");
            query += "&channel=" + URLEncoder.encode(String.valueOf(channel), "UTF-8");
            
            HttpGet request = new HttpGet(FGL_CHECK_URL + "?" + query);

            Log.d(TAG, "checkIfSignedUp - " + query);

            HttpResponse response = client.execute(request);

            // Handle response back from script
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null)
            {
                stringBuilder.append(line + "\n");
            }

            inputStream.close();

            String jsonString = stringBuilder.toString();
            Log.d(TAG, "checkIfSignedUp response: " + jsonString);
                
            try
            {
            	// Parse out the status
            	JSONObject jsonResponse = new JSONObject(jsonString);
            	// getString throws when status is absent, so the catch below leaves statusResult
            	// empty.
            	statusResult = jsonResponse.getString("status");
            	Log.d(TAG, "checkIfSignedUp result: " + statusResult);
            }
            catch(Exception e)
            {
            	Log.d(TAG, "exception parsing json response: " + e.toString());
            }
            
            if(statusResult == null)
            	statusResult = "";
        }
        catch(Exception e)
        {
        	statusResult = "";
        	Log.e(TAG, "checkIfSignedUp: failed to check: " + e.getMessage());
        	e.printStackTrace();
        }
		
		return statusResult;
	}

	/**
	 * Saves the ID with the current version code so that getRegistrationId can later detect an app
	 * update; commit writes synchronously on the task's thread.
	 */
	private static void storeRegistrationId()
	{
		final SharedPreferences prefs = getGCMPreferences(m_appContext);
		int appVersion = getAppVersion(m_appContext);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, m_regid);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	/**
	 * Removes both keys, after which getRegistrationId returns empty and the next register call
	 * registers again.
	 */
	private static void clearRegistrationId()
	{
		final SharedPreferences prefs = getGCMPreferences(m_appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PROPERTY_REG_ID);
		editor.remove(PROPERTY_APP_VERSION);
		editor.commit();
	}
}
