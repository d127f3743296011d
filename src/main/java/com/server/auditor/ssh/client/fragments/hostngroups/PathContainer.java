package com.server.auditor.ssh.client.fragments.hostngroups;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Base for list entries that carry a fixed adapter view type.
 */
public abstract class PathContainer {

    private final int viewType;

    /**
     * Retrieve a {@link ListItemType#getViewType()}
     * that is related to the object type that extends {@link PathContainer} class.
     *
     * @return view type that is related to object type that extends {@link PathContainer} class
     */
    public final int getViewType() {
        return this.viewType;
    }

    private PathContainer(int viewType) {
        this.viewType = viewType;
    }

    /**
     * The marker parameter only tells this constructor apart from the private one.
     */
    public PathContainer(int viewType, DefaultConstructorMarker marker) {
        this(viewType);
    }
}
