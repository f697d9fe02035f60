/*
 * Broadcast receiver that turns an incoming intent's fgl_ln_* extras into a system notification.
 * Tapping the notification opens an activity of this app and passes along the user data and a flag
 * marking the launch as coming from a notification. Any failure while building or posting the
 * notification is logged, and no notification appears.
 */
package com.sysafen.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class FGLNotificationReceiver extends BroadcastReceiver
{
    private static final String TAG = "FGLSDK::FGLNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String strMessage = intent.getStringExtra("fgl_ln_message");

        try
        {
            int nUserData = intent.getIntExtra("fgl_ln_userdata", 0);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent mainIntent = new Intent();

            String strPackageName = context.getPackageName();
            String strActivityName = intent.getStringExtra("fgl_ln_activity");

            // A name without a dot is treated as short and prefixed with fgl_ln_package, so
            // MainActivity with package a.b becomes a.b.MainActivity. A missing fgl_ln_activity
            // extra throws here and ends in the catch.
            if (!strActivityName.contains(".")) {
                strActivityName = intent.getStringExtra("fgl_ln_package") + "." + strActivityName;
            }

            Log.i(TAG, "received local notification, for package: " + strPackageName + " and fully qualified activity: " + strActivityName);

            // The target always uses this app's own package name, even when the class name was
            // built from fgl_ln_package.
            mainIntent.setClassName(strPackageName, strActivityName);
            mainIntent.putExtra("fgl_ln_userdata", nUserData);
            mainIntent.putExtra("fgl_ln_is_notification", 1);

            // Request code 0 with FLAG_UPDATE_CURRENT means a later notification replaces the
            // extras of an earlier pending intent for the same activity. Auto-cancel is off, so
            // the notification stays after a tap.
            Notification notif = new NotificationCompat.Builder(context)
                .setAutoCancel(false)
                .setContentIntent(PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle(intent.getStringExtra("fgl_ln_title"))
                .setContentText(strMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(strMessage))
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(intent.getIntExtra("fgl_ln_iconresource", 0))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), intent.getIntExtra("fgl_ln_iconresource", 0)))
                .setTicker(intent.getStringExtra("fgl_ln_title"))
                .setWhen(System.currentTimeMillis())
                .build();

            // The fixed id 0 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0, notif);
        }

        catch (Exception ex)
        {
            Log.d(TAG, "exception in onReceive(): " + ex.toString());
        }
    }
}
