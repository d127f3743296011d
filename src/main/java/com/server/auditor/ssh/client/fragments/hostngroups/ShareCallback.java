/*
 * Handles the result of a group share request for a BucketListFragment. On success it shows a
 * toast, reopens the fragment's current group so the list is rebuilt, and starts a full sync. On
 * failure it shows the given message in a dialog whose OK button only closes it.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.app.AlertDialog;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;

class ShareCallback implements GroupSharingRequest.GroupShareCallback {
    final BucketListFragment groupFragment;

    ShareCallback(BucketListFragment groupFragment) {
        this.groupFragment = groupFragment;
    }

    @Override
    public void onSuccess(GroupShareResult result) {
        Toast.makeText(groupFragment.getContext(), "You shared the group with the team", Toast.LENGTH_SHORT).show();
        groupFragment.openGroup(groupFragment.getCurrentGroupId());
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    @Override
    public void onError(String errorMessage) {
        new AlertDialog.Builder(groupFragment.getContext())
                .setMessage(errorMessage)
                .setTitle(R.string.sharing_failed_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
