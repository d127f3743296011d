/*
 * Integer error categories, with 0 for no error, then network, protocol, forced close and API
 * misuse.
 */
package com.valmenex.termius.libtermius;

public final class Error {
    public static final int NONE = 0;
    public static final int NETWORK = 1;
    public static final int PROTOCOL = 2;
    public static final int FORCED_TO_CLOSE = 3;
    public static final int API_BAD_USE = 4;
}
