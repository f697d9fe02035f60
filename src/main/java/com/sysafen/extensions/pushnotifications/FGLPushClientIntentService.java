/*
 * Handles Google Cloud Messaging pushes on the IntentService worker thread. onHandleIntent sorts
 * each intent by message type, logs send errors and server-side deletions, and passes ordinary
 * messages to sendNotification. That method validates the payload, picks icons, posts a
 * notification that opens the given URL, and logs an impression. Every call ends by releasing the
 * wake lock that FGLPushClientReceiver took with startWakefulService.
 */
package com.sysafen.extensions.pushnotifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class FGLPushClientIntentService extends IntentService  {
	private static final String TAG = "FGLSDK::FGLPushClientIntentService";

    public FGLPushClientIntentService() {
        super("FGLPushClientIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message types
             * not handled here are ignored.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            	Log.d(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	Log.d(TAG, "Deleted messages on server: " + extras.toString());
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	// sendNotification has its own catch; this outer one stops any escaping runtime
            	// error from skipping the wake-lock release below.
            	try {
                	Log.i(TAG, "Received: " + extras.toString());
                    sendNotification(extras);
                } catch (Exception e) {
                	Log.e(TAG, "exception calling sendNotification: " + e.toString());
                    e.printStackTrace();
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        FGLPushClientReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * Reads five optional string keys, and only title has a default. A payload lacking intent,
     * URL, thumb or message, or whose intent is not "url" in any letter case, is logged and
     * dropped.
     */
    void sendNotification(Bundle msg) {
    	int smallIcon, largeIcon;
    	Log.d(TAG, "received payload: " + msg);
    	try {
    		String uri=null, intent=null, thumb=null, title="Notification", message=null;

        	if (msg.containsKey("intent")) {
        		intent = msg.getString("intent");
        	}
        	if (msg.containsKey("URL")) {
        		uri = msg.getString("URL");
        	}
        	if (msg.containsKey("thumb")) {
        		thumb = msg.getString("thumb");
        	}
        	if (msg.containsKey("title")) {
        		title = msg.getString("title");
        	}
        	if (msg.containsKey("message")) { 	 
        		message = msg.getString("message");
        	}

	    	//require all attributes, do not display a notification for an invalid payload  
        	if (intent!=null && intent.equalsIgnoreCase("url") && uri!=null && thumb!=null && message!=null) {
	        	Log.d(TAG, "payload has all the required data, intent type is known, build notification");

	    		// "dg" and "how" map to their own icon pairs, while any other value, for example
	    		// "abc", falls back to the dragon pair.
	    		if (thumb.equals("dg")) {
	    			smallIcon = R.drawable.dg_small;
	    			largeIcon = R.drawable.dg_large;
	    		} else if (thumb.equals("how")) {
	    			smallIcon = R.drawable.how_small;
	    			largeIcon = R.drawable.how_large;
	    		} else { // "dragon" or other defaults
	    			smallIcon = R.drawable.dragon_small;
	    			largeIcon = R.drawable.dragon_large;
	    		}

	    		// ACTION_VIEW with the parsed URL lets the system open it in whichever app handles
	    		// that scheme when the notification is tapped.
	    		Intent launchIntent = new Intent(android.content.Intent.ACTION_VIEW,
	    				Uri.parse(uri));

	    		Context appContext = getApplicationContext();
	    		NotificationManager nm = (NotificationManager) appContext 
	    				.getSystemService(Context.NOTIFICATION_SERVICE);

	    		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each push
	    		// updates the URL of the earlier one instead of creating another.
	    		Notification notif = new NotificationCompat.Builder(appContext)
	    				.setAutoCancel(false)
	        			.setContentIntent(PendingIntent.getActivity(appContext, 0, launchIntent,
	        					PendingIntent.FLAG_UPDATE_CURRENT))
	    	    	    .setContentTitle(title)
	    	    	    .setContentText(message)
	    	    		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
	    	    	    .setDefaults(Notification.DEFAULT_ALL) 	//auto apply device defaults for sound, vibrate, etc
	    	    	    .setSmallIcon(smallIcon)
	    	    	    .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), largeIcon))
	    	    	    .setTicker("Notification")					// small text scrolling notification header 
	    	    		.setWhen(System.currentTimeMillis())
	    	    		.build();
	    		
	    		// Fixed id 0 means a new push replaces any notification still showing rather than
	    		// stacking beside it.
	    		nm.notify(0, notif);
        		// Reached only after notify returns without throwing.
        		AdsorbEvent.logImpression(FGLReceiver.getCurrentPlacement(), "push_notification");
	        } else {
	        	Log.e(TAG, "payload is missing intent, url, thumb or message, or intent type isn't supported; ignore");
	        }
        } catch (Exception e) {
        	// Any exception while reading the payload or building the notification ends here, so
        	// the push shows nothing instead of an error reaching onHandleIntent.
        	Log.e(TAG, "exception parsing payload in sendNotification: " + e.toString());
        	e.printStackTrace();
        }
    }
}
