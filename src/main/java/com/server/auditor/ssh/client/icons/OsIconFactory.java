package com.server.auditor.ssh.client.icons;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.icons.os.OsModelType;

/**
 * Icons for hosts by their system: one for a known system, one for an unknown one, one for the
 * device's own shell.
 */
public final class OsIconFactory {
    public static final OsIcon DEFAULT_ICON = new OsIcon(R.color.os_icon_default);
    public static final OsIcon LOCAL = new OsIcon(R.color.os_icon_local);
    private static final OsIcon KNOWN_OS = new OsIcon(R.color.os_icon_known);

    private OsIconFactory() {
    }

    public static OsIcon forOsModelType(OsModelType type) {
        return type == null || type == OsModelType.none ? DEFAULT_ICON : KNOWN_OS;
    }
}
