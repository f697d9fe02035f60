// Stand-in for Play services' advertising id (a device service, not rebuilt): one id per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient
{
	/**
	 * This id is random for each process, unlike the device's id.
	 */
	private static final String ID = UUID.randomUUID().toString();

	public static Info getAdvertisingIdInfo(Context context)
	{
		return new Info();
	}

	public static class Info
	{
		public String getId()
		{
			return ID;
		}
	}
}
