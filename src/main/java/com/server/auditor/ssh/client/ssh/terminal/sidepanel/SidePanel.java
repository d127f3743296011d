/*
 * Joins a count provider and a list mode controller into one type; CommandsFragment implements it
 * and panel factories return it.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import com.server.auditor.ssh.client.callbacks.CountProvider;
import com.server.auditor.ssh.client.callbacks.ListModeController;

public interface SidePanel extends CountProvider, ListModeController {
}
