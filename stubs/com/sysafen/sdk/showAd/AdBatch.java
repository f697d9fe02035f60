// Stand-in for the optional Batch interstitial module (an ad service, not rebuilt): see AbsentAdModule.
package com.sysafen.sdk.showAd;

public class AdBatch extends AbsentAdModule
{
}
