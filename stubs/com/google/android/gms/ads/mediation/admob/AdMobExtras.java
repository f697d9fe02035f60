// Stand-in for Google Mobile Ads' AdMob extras (an ad service, not rebuilt): a bundle of targeting
// values sent with a request.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.NetworkExtras;

public class AdMobExtras implements NetworkExtras
{
	private final Bundle mExtras;

	public AdMobExtras(Bundle extras)
	{
		mExtras = extras;
	}
}
