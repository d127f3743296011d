package com.server.auditor.ssh.client.callbacks;

/**
 * A list screen that reports how many items it shows.
 */
public interface CountProvider {

    /**
     * The number of items the list shows; zero when the list is empty.
     */
    int getCount();
}
