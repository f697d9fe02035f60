// Stand-in for the AppLovin SDK (an ad service, not rebuilt): an ad, passed to the listeners.
package com.applovin.sdk;

public interface AppLovinAd
{
}
