/*
 * Declares row handlers for click, long click and context click, each given the row position and a
 * PathSelectionListener.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.graphics.Point;

public interface GroupItemListener {
    void onItemClick(int position, PathSelectionListener pathSelectionListener);

    boolean onItemLongClick(int position, PathSelectionListener pathSelectionListener);

    boolean onItemContextClick(int position, Point point, PathSelectionListener pathSelectionListener);
}
