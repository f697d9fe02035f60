// Stand-in for the AdBuddiz SDK (an ad service, not rebuilt).
package com.purplebrain.adbuddiz.sdk;

public enum AdBuddizLogLevel
{
	Info
}
