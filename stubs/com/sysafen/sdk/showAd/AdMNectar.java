// Stand-in for the optional MNectar interstitial module (an ad service, not rebuilt): see AbsentAdModule.
package com.sysafen.sdk.showAd;

public class AdMNectar extends AbsentAdModule
{
}
