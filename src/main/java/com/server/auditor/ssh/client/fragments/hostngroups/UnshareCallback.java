/*
 * Handles the result of a group unshare request for a BucketListFragment. On success it shows a
 * toast, reopens the current group so the list is rebuilt, and starts a full sync. On failure it
 * shows the given error message in a dialog with a title and an OK button that only closes it.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.app.AlertDialog;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;

class UnshareCallback implements GroupSharingRequest.GroupShareCallback {
    final BucketListFragment groupFragment;

    UnshareCallback(BucketListFragment groupFragment) {
        this.groupFragment = groupFragment;
    }

    @Override
    public void onSuccess(GroupShareResult result) {
        Toast.makeText(groupFragment.getContext(), "You have unshared the group", Toast.LENGTH_SHORT).show();
        groupFragment.openGroup(groupFragment.getCurrentGroupId());
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
    }

    @Override
    public void onError(String errorMessage) {
        new AlertDialog.Builder(groupFragment.getContext())
                .setMessage(errorMessage)
                .setTitle(R.string.unsharing_failed_dialog_title)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
