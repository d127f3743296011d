package com.server.auditor.ssh.client.fragments.hostngroups;

/**
 * A request to share a group with the team, or to stop sharing it.
 */
public final class GroupSharingRequest {

    /**
     * Told how the request ended: with the sharing changes on success, or the server's message.
     */
    public interface GroupShareCallback {
        /**
         * Receives the groups and hosts to flip, in the form applyChanges expects.
         */
        void onSuccess(GroupShareResult result);

        void onError(String errorMessage);
    }
}
