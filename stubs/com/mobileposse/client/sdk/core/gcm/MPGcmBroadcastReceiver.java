// Stand-in for the AppEnvoy SDK's push receiver (an engagement service, not rebuilt): the push it
// is handed is logged.
package com.mobileposse.client.sdk.core.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MPGcmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("AppEnvoy", "push " + intent.getExtras());
	}
}
