// Stand-in for the optional Chartboost interstitial module (an ad service, not rebuilt): see AbsentAdModule.
package com.sysafen.sdk.showAd;

public class AdChartboost extends AbsentAdModule
{
}
