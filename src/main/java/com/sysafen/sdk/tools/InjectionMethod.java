package com.sysafen.sdk.tools;

/**
 * Specifies how injected code is combined with the target method.
 */
public enum InjectionMethod {
    /**
     * INSERT_OR_APPEND is the default that Inject uses.
     */
    APPEND, INSERT, INSERT_OR_APPEND
}
