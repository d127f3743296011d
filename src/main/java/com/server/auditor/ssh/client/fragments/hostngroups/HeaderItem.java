/*
 * A list row carrying a header string, built with view type -1 and a null second argument;
 * equality and the hash depend only on the header text.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import kotlin.jvm.internal.Intrinsics;

public final class HeaderItem extends PathContainer {
    private final String header;

    public HeaderItem(String header) {
        super(-1, null);
        this.header = header;
    }

    public final String getHeader() {
        return header;
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof HeaderItem) {
                HeaderItem headerItem = (HeaderItem) other;
                // Intrinsics.areEqual treats two null headers as equal.
                if (Intrinsics.areEqual(header, headerItem.header)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String str = this.header;
        // A null header hashes to 0, matching the null case in equals.
        return str != null ? str.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "HeaderContainer(header=" + header + ")";
    }
}
