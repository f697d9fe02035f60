// Stand-in for the optional Appodeal interstitial module (an ad service, not rebuilt): see AbsentAdModule.
package com.sysafen.sdk.showAd;

public class AdAppodeal extends AbsentAdModule
{
}
