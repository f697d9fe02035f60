/*
 * Static helpers for an ad flow: one checks for a connected Wi-Fi, Ethernet or mobile network, one
 * tests whether a class can be loaded, and one shows a prompt that runs a show-ad or opt-out
 * callback on the UI thread. The prompt reads the boolean meta-data flag fgl.adsorb.allow_optout
 * from the app manifest to decide whether the user may decline.
 */
package com.sysafen.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class AdsorbUtils
{
    private static final String TAG = "FGLSDK::AdsorbUtils";

    /**
     * Returns true once any network of the three listed types reports connected, and ignores every
     * other network type. Any exception, for example from a null service or array, is logged and
     * the method returns false.
     */
    public static boolean hasInternetConnectivity(Context appContext)
    {
        boolean bHasConnectivity = false;

        try {
            ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
            // The !bHasConnectivity test in the loop condition stops the scan at the first match.
            for (int n = 0; !bHasConnectivity && n < networkInfo.length; n++) {
                if ((networkInfo[n].getType() == ConnectivityManager.TYPE_WIFI ||
                     networkInfo[n].getType() == ConnectivityManager.TYPE_ETHERNET ||
                     networkInfo[n].getType() == ConnectivityManager.TYPE_MOBILE) &&
                        networkInfo[n].isConnected()) {
                    bHasConnectivity = true;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception in hasInternetConnectivity: " + ex.toString());
        }

        return bHasConnectivity;
    }

    public static boolean doesClassExist(String strQualifiedClassName)
    {
        try {
            // Passing false for initialize keeps the class's static initializers from running, so
            // the call only tests whether the class is present.
            Class.forName(strQualifiedClassName, false, AdsorbUtils.class.getClassLoader());
            return true;
        } catch(Error e) {
            return false;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * The method may be called from any thread because the dialog is built inside a runnable
     * posted to the UI thread. When useGUI is true the dialog is created but never shown, and
     * showAdRunnable runs at once.
     */
    public static void showRewardedAdDialog(final Activity activity, final String strDialogTitle, final String strDialogBody, final String strOkButtonLabel, final Runnable showAdRunnable, final Runnable optOutRunnable, final boolean useGUI)
    {
        boolean allowOptOut = false;

        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            // If the app has no meta-data bundle this line throws, the empty catch swallows the
            // exception, and opt-out stays disabled.
            allowOptOut = applicationInfo.metaData.getBoolean("fgl.adsorb.allow_optout");
        } catch(Exception e) {}

        // The anonymous listeners below need a final copy of the flag to capture it.
        final boolean finalAllowOptOut = allowOptOut;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
                alertbox.setTitle(strDialogTitle);
                alertbox.setMessage(strDialogBody);
                alertbox.setNeutralButton(strOkButtonLabel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finalAllowOptOut) {
                            Log.d(TAG, "user opted in");
                        }
                        // Listeners run on the UI thread, so runOnUiThread here executes the
                        // runnable immediately rather than queueing it.
                        activity.runOnUiThread(showAdRunnable);
                    }
                });

                alertbox.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A back-key cancel counts as opting out only when opt-out is allowed;
                        // otherwise the ad is still shown.
                        if (finalAllowOptOut) {
                            Log.d(TAG, "user opted out");
                            activity.runOnUiThread(optOutRunnable);
                        } else {
                            activity.runOnUiThread(showAdRunnable);
                        }
                    }
                });

                // The Maybe later button is added only when opt-out is allowed; without it the
                // neutral button is the only button.
                if (finalAllowOptOut) {
                    alertbox.setNegativeButton("Maybe later", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "user opted out");
                            activity.runOnUiThread(optOutRunnable);
                        }
                    });
                }

                AlertDialog alertDialog = alertbox.create();
                // Taps outside the dialog are ignored, so the only ways out are the buttons or the
                // back key.
                alertDialog.setCanceledOnTouchOutside(false);

                if (useGUI)
                {
                    showAdRunnable.run();
                }

                else {
                    alertDialog.show();
                }
            }
        });
    }
}
