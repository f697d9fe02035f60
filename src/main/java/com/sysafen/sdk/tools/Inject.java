/*
 * Annotation that places injected code; by default it inserts or appends at the start of an
 * Activity method.
 */
package com.sysafen.sdk.tools;

public @interface Inject {
	TargetClass targetClass() default com.sysafen.sdk.tools.TargetClass.ACTIVITY;

	InjectionMethod method() default com.sysafen.sdk.tools.InjectionMethod.INSERT_OR_APPEND;

	InsertionLocation insertion() default com.sysafen.sdk.tools.InsertionLocation.START_OF_METHOD;
}
