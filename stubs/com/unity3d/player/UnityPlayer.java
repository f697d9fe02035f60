// Stand-in for Unity's player (the host engine, not rebuilt): its one member that the SDK calls.
// It prints each message on a line of its own, as target.method(arg).
package com.unity3d.player;

public class UnityPlayer
{
	/**
	 * Only prints, unlike Unity, which calls method with arg on the GameObject named target.
	 */
	public static void UnitySendMessage(String target, String method, String arg)
	{
		System.out.println(target + "." + method + "(" + arg + ")");
	}
}
