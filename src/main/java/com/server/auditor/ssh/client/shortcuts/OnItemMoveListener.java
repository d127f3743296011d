/*
 * Callback for moving an item between two adapter positions.
 */
package com.server.auditor.ssh.client.shortcuts;

interface OnItemMoveListener {
    boolean onItemMove(int fromPosition, int toPosition);
}
