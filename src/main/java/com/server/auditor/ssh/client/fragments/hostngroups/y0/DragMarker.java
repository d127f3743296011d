/*
 * Empty marker interface that declares no members or behavior.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.y0;

public interface DragMarker {
}
