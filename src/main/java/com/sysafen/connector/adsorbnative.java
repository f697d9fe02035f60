/*
 * Declares two static JNI methods that pass an event id to native code, with or without a string.
 */
package com.sysafen.connector;

class adsorbnative
{
	public static native void onAdsorbEvent(int id);
	public static native void onAdsorbEventWithString(int id, String str);
}
