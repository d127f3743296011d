/*
 * Empty interface with no methods or constants.
 */
package com.valmenex.termius.libtermius;

public interface RequestListener {
}
