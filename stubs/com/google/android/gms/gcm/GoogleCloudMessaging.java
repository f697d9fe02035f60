// Stand-in for Google Cloud Messaging in Play services (a device service, not rebuilt): registration
// gives an id made from the sender id, and a received message's type is read from its intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public class GoogleCloudMessaging
{
	private static final String TAG = "GoogleCloudMessaging";

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context mContext;

	private GoogleCloudMessaging(Context context)
	{
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException
	{
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("INVALID_SENDER");
		// Built locally from the package and the senders; the real id comes from the GCM server.
		String regId = "APA91-" + mContext.getPackageName() + "-" + String.join(",", senderIds);
		Log.d(TAG, "registered " + regId);
		return regId;
	}

	public void unregister() throws IOException
	{
		Log.d(TAG, "unregistered " + mContext.getPackageName());
	}

	public String getMessageType(Intent intent)
	{
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
