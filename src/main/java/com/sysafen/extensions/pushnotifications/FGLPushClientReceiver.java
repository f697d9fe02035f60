package com.sysafen.extensions.pushnotifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.sysafen.sdk.AdsorbUtils;
import com.sysafen.sdk.BatchManager;
import com.mobileposse.client.sdk.core.gcm.MPGcmBroadcastReceiver;

/**
 * Dispatch order is BatchManager, then AppEnvoy, then this package's own intent service. Each
 * later step runs only if no earlier one took the push.
 */
public class FGLPushClientReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "FGLSDK::FGLPushClientReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
    	Boolean bProcessed = false;
    	
		// The class check lets this receiver run when the batch library is not bundled.
		if (AdsorbUtils.doesClassExist("com.sysafen.sdk.BatchManager")) {
		   	// process by BatchManager if batch library is included
	       	if (BatchManager.getInstance().onPushMessageReceived(context, intent)) {
	       		bProcessed = true;
	       	}    		    	
	    }
		
		// only use AppEnvoy receiver if the push has not been handled yet
		if (!bProcessed && AdsorbUtils.doesClassExist("com.mobileposse.client.sdk.core.gcm.MPGcmBroadcastReceiver")) {
		   	// process by AppEnvoy if SDK is included; pushes carrying a "URL" key are left for our own intent service
        	try {
        		Bundle msg = intent.getExtras();

            	if (!msg.containsKey("URL")) {
                	Log.d(TAG, "forward to AppEnvoy"); 
		       		// Set before forwarding, so if AppEnvoy throws, the push still counts as
		       		// handled and is not passed on to the intent service.
		       		bProcessed = true;
		       		MPGcmBroadcastReceiver rcv = new MPGcmBroadcastReceiver();
		       		rcv.onReceive(context, intent);
		       	}
        	} catch (Exception e) {
        		Log.d(TAG, "exception calling AppEnvoy receiver: " + e.toString());
        		e.printStackTrace();
        	}
		}
		
		// Pushes carrying "URL", and any push when neither library is present, end up here.
		if (!bProcessed) {
			//not handled by BatchManager or AppEnvoy; process push like normal FGL Push Client 
			// Explicitly specify that our extension will handle the intent.
			ComponentName comp = new ComponentName(context.getPackageName(),
	                FGLPushClientIntentService.class.getName());
	        // Start the service, keeping the device awake while it is launching.
	        startWakefulService(context, (intent.setComponent(comp)));
	        setResultCode(Activity.RESULT_OK);
		}
    }
}
