/*
 * Lazily created singleton that sets up one Google Analytics tracker from the
 * fgl.googleanalytics.propertyid manifest meta-data and then sends screen-view hits through it.
 * onCreateStatic must run first; until it has found a property id and built the tracker,
 * reportScreenView does nothing. Both methods lock on the instance, so a report cannot run while
 * the tracker is being configured.
 */
package com.sysafen.sdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsManager
{
    private static final String TAG = "FGLSDK::GoogleAnalyticsManager";

    static GoogleAnalyticsManager mInstance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static GoogleAnalyticsManager getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new GoogleAnalyticsManager();
        }
        return mInstance;
    }

    boolean m_initialized;
    boolean m_ready;
    Tracker m_appTracker;

    public static void onCreateStatic(Application appContext)
    {
        GoogleAnalyticsManager.getInstance().onCreate(appContext);
    }

    private void onCreate(Application appContext)
    {
        synchronized (this)
        {
            // The flag is set before the configuration is read, so initialization is attempted at
            // most once, even if it fails or no property id is configured.
            if (!m_initialized)
            {
                m_initialized = true;

                String propertyId = null;

                Log.d(TAG, "onCreate");

                try
                {
                    ApplicationInfo applicationInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);

                    // Missing meta-data throws inside the try and leaves propertyId null, which
                    // leads to the not configured branch.
                    propertyId = applicationInfo.metaData.getString("fgl.googleanalytics.propertyid");
                }

                catch (Exception ex)
                {
                }

                if (propertyId != null)
                {
                    try
                    {
                        Log.d(TAG, "initialize");

                        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(appContext);

                        googleAnalytics.enableAutoActivityReports(appContext);

                        googleAnalytics.setDryRun(false);

                        // The tracker is stored before its settings are applied, so if a setter
                        // below throws, the tracker stays set and later reports still go through
                        // it.
                        m_appTracker = googleAnalytics.newTracker(propertyId);
                        m_appTracker.enableAdvertisingIdCollection(true);
                        m_appTracker.enableAutoActivityTracking(true);
                        m_appTracker.setAnonymizeIp(true);
                        // The timeout is in seconds, so 3000 is 50 minutes of background time
                        // before a new session starts; a sample rate of 100 percent sends every
                        // hit.
                        m_appTracker.setSessionTimeout(3000);
                        m_appTracker.setSampleRate(100);

                        Log.d(TAG, "ready");
                    }

                    catch (Exception ex)
                    {
                        Log.d(TAG, "exception while initializing: " + ex.toString());
                        ex.printStackTrace();
                    }
                }

                else
                {
                    Log.d(TAG, "not configured");
                }
            }
        }
    }

    public void reportScreenView(String strView)
    {
        synchronized (this) {
            if (m_appTracker != null) {
                try {
                    Log.d(TAG, "report screen view: " + strView);

                    // The screen name is stored on the tracker, so later hits sent through it
                    // carry this name until it is set again.
                    m_appTracker.setScreenName(strView);
                    m_appTracker.send(new HitBuilders.ScreenViewBuilder().build());
                } catch (Exception ex) {
                    Log.d(TAG, "exception in reportScreenView: " + ex.toString());
                    ex.printStackTrace();
                }
            }
        }
    }
}
