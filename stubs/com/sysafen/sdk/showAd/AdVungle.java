// Stand-in for the optional Vungle interstitial module (an ad service, not rebuilt): see AbsentAdModule.
package com.sysafen.sdk.showAd;

public class AdVungle extends AbsentAdModule
{
}
