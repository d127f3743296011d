package com.server.auditor.ssh.client.callbacks;

/**
 * A list screen whose items can be selected: asked whether one is selected, told to select all or
 * to clear the selection.
 */
public interface ListModeController {

    /**
     * The position is the item's index in the list as it is shown.
     */
    boolean isItemSelected(int position);

    void clearSelection();

    void selectAll();
}
