// Stand-in for the optional Dolby audio module (a device service, not rebuilt): its lifecycle
// calls do nothing.
package com.sysafen.sdk;

import android.app.Activity;

public class DolbyAudioManager
{
	private static final DolbyAudioManager sInstance = new DolbyAudioManager();

	public static DolbyAudioManager getInstance()
	{
		return sInstance;
	}

	public void onCreate(Activity activity)
	{
	}

	public void onDestroy(Activity activity)
	{
	}

	public void onPause(Activity activity)
	{
	}

	public void onResume(Activity activity)
	{
	}
}
