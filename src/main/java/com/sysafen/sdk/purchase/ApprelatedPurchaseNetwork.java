/*
 * Reports first installs, ad income and purchases to an external HTTP tracking service, and does
 * nothing unless the manifest holds the appkey meta-data. Each report method reads that key and
 * builds a GET URL from it, the price where relevant and the URL-encoded advertising id. It then
 * passes the URL to doHttpGet, which blocks on the request, so callers run these methods off the
 * UI thread.
 */
package com.sysafen.sdk.purchase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApprelatedPurchaseNetwork implements PurchaseNetwork
{	
	private static final String TAG = "FGLSDK::ApprelatedPurchaseNetwork";

	@Override
	public String name() {
		return "apprelated"; // external network is apprelated
	}

	@Override
	public void onFirstLaunch(Context context, String advertisingId) {
		Log.d(TAG, "onFirstLaunch");

		// get the keys from the manifest
		String appKey = null;
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			// metaData is null when the manifest has no meta-data; the resulting exception is
			// swallowed and appKey stays null, so nothing is reported.
			appKey = app.metaData.getString("fgl.apprelated.appkey");
		} catch(Exception e) {
		}

		// if the appkey exists
		if(appKey != null) {
			Log.d(TAG, "report first install");

			try {
				// The manager substitutes "unknown" when the advertising id can't be read, so
				// encode always receives a non-null string from it.
				doHttpGet("http://aprel.co/i/" + appKey + "?uuid=" + URLEncoder.encode(advertisingId, "ISO-8859-1"));
			} catch(Exception e) {
				Log.d(TAG, "error executing doHttpGet: " + e.toString());
			}
		}
	}

	@Override
	public void reportAdIncome(Context context, String advertisingId, String productPrice) {
		// get the keys from the manifest
		String appKey = null;
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			appKey = app.metaData.getString("fgl.apprelated.appkey");
		} catch(Exception e) {
		}

		// if the appkey exists
		if(appKey != null) {
			Log.d(TAG, "reportAdIncome: " + productPrice);

			try {
			// productPrice is the whole-cents string from PurchaseManager, e.g. "150" for 1.50
			// dollars.
			doHttpGet("http://aprel.co/p/" + appKey + "/" + productPrice + "?uuid=" + URLEncoder.encode(advertisingId, "ISO-8859-1"));
			} catch(Exception e) {
				Log.d(TAG, "error executing doHttpGet: " + e.toString());
			}
		}
	}

	@Override
	public void reportPurchase(Context context, String advertisingId, String productName, String productPrice) {
		// get the keys from the manifest
		String appKey = null;
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			appKey = app.metaData.getString("fgl.apprelated.appkey");
		} catch(Exception e) {
		}

		// if the appkey exists
		if(appKey != null) {
			Log.d(TAG, "reportPurchase: " + productName + " for " + productPrice);

			try {
			// productName is only logged; the request has the same shape as the ad-income one, so
			// the service sees only the price and the id.
			doHttpGet("http://aprel.co/p/" + appKey + "/" + productPrice + "?uuid=" + URLEncoder.encode(advertisingId, "ISO-8859-1"));
			} catch(Exception e) {
				Log.d(TAG, "error executing doHttpGet: " + e.toString());
			}
		}
	}

	void doHttpGet(String uri)
	{
		Log.d(TAG, "doHttpGet: " + uri);

		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(uri);

		HttpResponse response = null;
		try {
			// On failure the client is shut down before returning, so its connections are not left
			// open.
			response = httpClient.execute(httpGet);
		} catch(Exception e) {
			Log.e(TAG, "exception in doHttpGet: " + e.toString());
			httpClient.getConnectionManager().shutdown();
			return;
		}

		try {
			// The status is only logged; a non-2xx response is not treated as an error.
			int statusCode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "doHttpGet response:" + statusCode);
		} catch(Exception e) {
		}
		// The client is shut down on success too, since each call creates its own.
		httpClient.getConnectionManager().shutdown();
	}
}
