// Stand-in for the optional InMobi interstitial module (an ad service, not rebuilt): see AbsentAdModule.
package com.sysafen.sdk.showAd;

public class AdInMobi extends AbsentAdModule
{
}
