/*
 * Where injected code goes, relative to the super call or method body.
 */
package com.sysafen.sdk.tools;

public enum InsertionLocation {
	BEFORE_SUPER, AFTER_SUPER, START_OF_METHOD, END_OF_METHOD
}
