package com.sysafen.sdk.tools;

/**
 * END_INJECTION has an empty body, so calling it does nothing at run time.
 */
public class InjectionUtils {
	
	/**
	 * Placeholder marker; the body is intentionally empty.
	 */
	public static void END_INJECTION() {}

}
