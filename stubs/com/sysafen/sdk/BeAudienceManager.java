// Stand-in for the optional BeAudience module (an ad service, not rebuilt): it does nothing.
package com.sysafen.sdk;

import android.app.Activity;

public class BeAudienceManager
{
	public static void onCreateStatic(Activity activity)
	{
	}
}
