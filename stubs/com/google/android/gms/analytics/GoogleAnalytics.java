// Stand-in for Google Analytics in Play services (a device service, not rebuilt): trackers log
// their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	public void enableAutoActivityReports(Context context)
	{
	}

	public void setDryRun(boolean dryRun)
	{
	}

	public Tracker newTracker(String propertyId)
	{
		return new Tracker(propertyId);
	}
}
