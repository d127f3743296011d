package com.server.auditor.ssh.client.iaas.base;

import java.util.List;

/**
 * A server found in a cloud account: its display name, the address it is reached at, details
 * (type, zone, image...) that become its tags, and an optional label that groups it in the chooser.
 */
public class CloudHost {
    private final String displayName;
    private final String identifier;
    private final List<String> details;
    private final String groupLabel;

    /**
     * A host made here has no group label.
     */
    public CloudHost(String displayName, String identifier, List<String> details) {
        this(displayName, identifier, details, null);
    }

    public CloudHost(String displayName, String identifier, List<String> details, String groupLabel) {
        // A null display name becomes "", so getDisplayName never returns null; identifier,
        // details and group label are kept as given and may be null.
        this.displayName = displayName == null ? "" : displayName;
        this.identifier = identifier;
        this.details = details;
        this.groupLabel = groupLabel;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public List<String> getDetails() {
        return details;
    }

    public String getGroupLabel() {
        return groupLabel;
    }
}
