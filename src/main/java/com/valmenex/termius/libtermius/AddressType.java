/*
 * Integer codes for a connection's address family, where 0 means unspecified.
 */
package com.valmenex.termius.libtermius;

public final class AddressType {
    public static final int ADDRESS_TYPE_UNSPECIFIED = 0;
    public static final int ADDRESS_TYPE_IPV4 = 1;
    public static final int ADDRESS_TYPE_IPV6 = 2;
}
