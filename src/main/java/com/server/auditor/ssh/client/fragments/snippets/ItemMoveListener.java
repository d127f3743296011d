/*
 * Callback to move a list item; returns whether it moved.
 */
package com.server.auditor.ssh.client.fragments.snippets;

interface ItemMoveListener {

    boolean onItemMove(int fromPosition, int toPosition);

}
