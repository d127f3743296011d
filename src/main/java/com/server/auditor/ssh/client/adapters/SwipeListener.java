/*
 * Receives the adapter position of the item whose edit or delete button was tapped.
 */
package com.server.auditor.ssh.client.adapters;

public abstract class SwipeListener {

    public abstract void onEdit(int index);
    public abstract void onDelete(int index);
}
