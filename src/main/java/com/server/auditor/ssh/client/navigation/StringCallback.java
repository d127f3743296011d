/*
 * Single-method callback that receives one string result from whatever invokes it.
 */
package com.server.auditor.ssh.client.navigation;

public interface StringCallback {
    void onResult(String output);
}
