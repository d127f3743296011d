/*
 * Integer codes for an authentication method's state: unknown, started, failed or succeeded.
 */
package com.valmenex.termius.libtermius;

public final class AuthMethodState {
    public static final int AUTH_METHOD_STATE_UNKNOWN = 0;
    public static final int AUTH_METHOD_STATE_STARTED = 1;
    public static final int AUTH_METHOD_STATE_FAILED = 2;
    public static final int AUTH_METHOD_STATE_SUCCEEDED = 3;
}
