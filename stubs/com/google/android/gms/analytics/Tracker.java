// Stand-in for Google Analytics' tracker (a device service, not rebuilt): each hit is logged with
// the property and the screen it belongs to.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker
{
	private static final String TAG = "GoogleAnalytics";

	private final String mPropertyId;
	private String mScreenName;

	Tracker(String propertyId)
	{
		mPropertyId = propertyId;
	}

	public void enableAdvertisingIdCollection(boolean enabled)
	{
	}

	public void enableAutoActivityTracking(boolean enabled)
	{
	}

	public void setAnonymizeIp(boolean anonymize)
	{
	}

	public void setSessionTimeout(long seconds)
	{
	}

	public void setSampleRate(double percent)
	{
	}

	public void setScreenName(String screenName)
	{
		mScreenName = screenName;
	}

	/**
	 * Only logs; the settings above change nothing.
	 */
	public void send(Map<String, String> hit)
	{
		Log.d(TAG, "hit " + mPropertyId + " screen " + mScreenName + " " + hit);
	}
}
