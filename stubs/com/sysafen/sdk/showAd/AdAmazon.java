// Stand-in for the optional Amazon interstitial module (an ad service, not rebuilt): see AbsentAdModule.
package com.sysafen.sdk.showAd;

public class AdAmazon extends AbsentAdModule
{
}
