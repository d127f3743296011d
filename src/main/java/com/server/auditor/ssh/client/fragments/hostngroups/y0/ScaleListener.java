/*
 * Callback that receives a new scale factor.
 */
package com.server.auditor.ssh.client.fragments.hostngroups.y0;

public interface ScaleListener {

    void onScale(float scale);
}
