/*
 * Strategy interface that turns a value of type T into a display string.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.z0;

public interface LabelProvider<T> {

    String label(T t);
}
