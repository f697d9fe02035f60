/*
 * Records an app install once per device and reports stored referral data. trackInstall checks a
 * boolean flag in the shared preferences file. When the flag is unset, it logs an install
 * impression and starts SendReferralTask, which posts package, device id, market and referral
 * fields and sets the flag only when the reply body is exactly "true". When the flag is set, only
 * a referrer session event is logged, at most once per process through the static mReferrerSent.
 * Referral values are whatever ReferralReceiver has stored so far.
 */
package com.sysafen.extensions.referral;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.sysafen.DataExtension;
import com.sysafen.extensions.referral.handlers.ReferralReceiver;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.FGLReceiver;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class FGLReferral {
    private static final String TAG = "FGLSDK::FGLReferral";
    private static final String API_URI = "https://gamedata.example/api/logInstall";
    /**
     * Process-wide guard shared by trackInstall and the task; it starts false in each new process,
     * so the already-tracked path logs the referrer event once per process.
     */
    private static boolean mReferrerSent = false;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void trackInstall(final Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
            // A failed or rejected post leaves this flag false, so the next call repeats the
            // install impression and the post.
            if(pref.getBoolean("adsorb_install_tracked", false)){
                Log.d(TAG, "trackInstall: already performed");
                if (!mReferrerSent) {

                    // Set before the work, so an exception below still counts as sent for this
                    // process.
                    mReferrerSent = true;


                    try {
                        Map<String, String> referral = ReferralReceiver.retrieveReferral(context);
                        String tag = "";
                        // Tag stays empty when nothing is stored yet, for example before any
                        // referrer broadcast has arrived.
                        if (referral.containsKey("tag")) {
                            tag = referral.get("tag");

                        }
                        if (tag == null) {
                            tag = "";
                        }
                        AdsorbEvent.logSessionEvent("referrer", tag);

                    } catch (Exception e) {
                        Log.d(TAG, "trackInstall: exception logging referrer for already tracked install: " + e.toString());
                    }
                }
            }else{
                Log.d(TAG, "trackInstall: first launch, track it");
                AdsorbEvent.logImpression("install", "", null, null, null);
                // From Honeycomb on, plain execute runs tasks one at a time; the thread pool
                // executor keeps this post from queuing behind other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new SendReferralTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new SendReferralTask(context).execute();
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "exception in trackInstall: " + e.toString());
        }
    }

    static class SendReferralTask extends AsyncTask<String, Void, Void> {
        Context m_context;

        SendReferralTask(Context context) {
            m_context = context;
        }

        @Override
        protected Void doInBackground(String... params) {
            sendReferral(params);
            return null;
        }

        void sendReferral(String[] params) {
            try {
                // Waits four seconds before reading the referral; an interrupt is swallowed and
                // the send continues.
                Thread.sleep(4000);
            } catch (Exception e) {

            }
            Log.d(TAG, "sendReferral");

            String strMarket = null;
            try {


                // A lookup failure leaves strMarket null, and so do missing meta-data or a missing
                // key, so the fixed default below applies.
                ApplicationInfo ai = m_context.getPackageManager().getApplicationInfo(m_context.getPackageName()
                        , PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);

                if (ai.metaData != null) {
                    strMarket = ai.metaData.getString("fgl.market");

                }
            } catch (Exception e1) {

            }


            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                if (strMarket == null) {
                    strMarket = "googleplay";
                }

                ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
                Map<String, String> referral = ReferralReceiver.retrieveReferral(m_context);
                String tag = "";
                String data = "";

                if (referral.containsKey("tag")) {
                    tag = referral.get("tag");
                }
                if (tag == null) {
                    tag = "";
                }

                if (referral.containsKey("raw_referrer")) {
                    data = referral.get("raw_referrer");
                }
                if (data == null) {
                    data = "";
                }
                // Five fixed fields come first; tag and raw referrer appear again below, since the
                // ref_ loop copies every stored entry.
                nvps.add(new BasicNameValuePair("package_name", m_context.getPackageName()));
                nvps.add(new BasicNameValuePair("device_id", DataExtension.getFudi(m_context)));
                nvps.add(new BasicNameValuePair("referral_tag", tag));
                nvps.add(new BasicNameValuePair("referral_data", data));
                nvps.add(new BasicNameValuePair("context", strMarket));

                // A stored utm_source=abc is sent as ref_utm_source=abc, next to ref_tag=abc and
                // ref_raw_referrer.
                for (Map.Entry<String, String> ent : referral.entrySet()) {
                    Log.d(TAG, "sendReferral: tag: " + ent.getKey() + ", value: " + ent.getValue());
                    nvps.add(new BasicNameValuePair("ref_" + ent.getKey(), ent.getValue()));
                }


                HttpPost httppost = new HttpPost(API_URI);


                httppost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));


                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws for a status of 300 or above; that lands in the
                // catch, which skips the flag, the referrer event and mReferrerSent.
                String response = httpclient.execute(httppost, responseHandler);
                Log.d(TAG, "sendReferral: response: " + response);
                if ((response != null) && (response.equals("true"))) {
                    Log.d(TAG, "sendReferral: install tracked");
                    SharedPreferences pref = m_context.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
                    Editor edit = pref.edit();
                    edit.putBoolean("adsorb_install_tracked", true);
                    edit.commit();
                } else {
                    Log.d(TAG, "sendReferral: install not tracked");
                }

                // Logged whether or not the server accepted the install, as long as the post
                // itself did not throw.
                AdsorbEvent.logSessionEvent("referrer", tag);

                mReferrerSent = true;

            } catch (Exception e) {
                Log.d(TAG, "sendReferral: exception sending referral: " + e.toString());
                e.printStackTrace();
            }
            // Runs after both success and caught failures, releasing the client's connections.
            httpclient.getConnectionManager().shutdown();

        }


    }
}
