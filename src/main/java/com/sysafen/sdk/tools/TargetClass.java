package com.sysafen.sdk.tools;

/**
 * Defines what class is used as the target for injection.
 * (ie, Activity or Application)
 *
 */
public enum TargetClass {
	/**
	 * ACTIVITY is the default target that Inject uses.
	 */
	ACTIVITY, APPLICATION
}
