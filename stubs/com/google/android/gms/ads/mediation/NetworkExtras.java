// Stand-in for Google Mobile Ads' mediation extras (an ad service, not rebuilt).
package com.google.android.gms.ads.mediation;

public interface NetworkExtras
{
}
