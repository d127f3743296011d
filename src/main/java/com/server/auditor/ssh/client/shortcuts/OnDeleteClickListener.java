/*
 * Callback receiving the adapter position of a clicked delete button.
 */
package com.server.auditor.ssh.client.shortcuts;

interface OnDeleteClickListener {
    void onDeleteClick(int adapterPosition);
}
