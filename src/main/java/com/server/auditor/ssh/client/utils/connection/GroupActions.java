/*
 * Saves and deletes host groups, keeping each group's SSH and Telnet config rows and its sharing
 * state in step with the group itself. saveGroup picks update or create by whether the group
 * already has a local id. Both paths write the config records first, so their ids can be stored on
 * the group before it goes through the group API adapter, and sharing is applied afterwards.
 * Deletion is confirmed through a dialog and walks the group tree depth-first, using
 * hostsDBAdapter and deleteHost inherited from HostRepository. After a confirmed delete, and in
 * onGroupChanged, a full sync starts and the result callback gets the id.
 */
package com.server.auditor.ssh.client.utils.connection;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.hostngroups.GroupShareTask;
import com.server.auditor.ssh.client.fragments.hostngroups.HostActionHandler;
import com.server.auditor.ssh.client.fragments.snippets.SnippetHostsFragment;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.GroupApiAdapter;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogs;

import java.util.List;

public class GroupActions extends HostRepository {

    private Context context;
    private GroupDBAdapter groupAdapter;
    private GroupApiAdapter groupApiAdapter;
    /**
     * Optional result listener; onGroupChanged skips it when it is null.
     */
    private HostActionHandler.ResultCallback callback;
    /**
     * Set only by the public constructor; both places that start a sync read it.
     */
    private SyncServiceHelper syncHelper;
    private GroupShareTask sharingHelper;
    /**
     * Shared setup that takes the DB and API adapters from the registry; it is reached only
     * through the public constructor.
     */
    private GroupActions(Context context) {
        this.context = context;
        this.groupAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();
        this.groupApiAdapter = AdapterRegistry.getInstance().getGroupApiAdapter();
        sharingHelper = new GroupShareTask();
    }

    // Recursively deletes the group together with its hosts, subgroups and configs
    private void deleteGroup(GroupDBModel groupDBModel){
        // Hosts go first; each is also removed from SnippetHostsFragment's restored-host list
        // before the inherited deleteHost runs.
        List<HostDBModel> hostsInGroup = hostsDBAdapter.getItemsListByGroupId(groupDBModel.getIdInDatabase());
        for(HostDBModel host : hostsInGroup){
            SnippetHostsFragment.removeRestoredHost(host.getIdInDatabase());
            deleteHost(host.getIdInDatabase());
        }
        List<GroupDBModel> groupsInGroup = groupAdapter
                .getItemsListByGroupId(groupDBModel.getIdInDatabase());
        // The recursion follows child groups by parent id, so a tree three levels deep makes three
        // nested deleteGroup calls.
        for(GroupDBModel model : groupsInGroup){
            deleteGroup(model);
        }
        // Config ids are nullable, and only the ones that are present are deleted.
        if (groupDBModel.getSshConfigId() != null) {
            SshConfigHelper.deleteSshConfig(groupDBModel.getSshConfigId().longValue());
        }
        if (groupDBModel.getTelnetConfigId() != null) {
            TelnetConfigHelper.deleteTelnetConfig(groupDBModel.getTelnetConfigId().longValue());
        }
        // The group row goes last, after the hosts, subgroups and configs that belong to it.
        groupApiAdapter.deleteItem(groupDBModel);
    }

    /**
     * Copies the server id and update time from the stored row so the put keeps them, decides
     * sharing, reconciles both configs and writes the group, then returns its local id.
     */
    private Long updateGroup(GroupDBModel groupDBModel) {
        long groupID = groupDBModel.getIdInDatabase();
        GroupDBModel oldGroup = groupAdapter.getItemByLocalId(groupID);

        groupDBModel.setIdOnServer(oldGroup.getIdOnServer());
        groupDBModel.setUpdatedAtTime(oldGroup.getUpdatedAtTime());

        // Sharing applies when the user is logged in with sharing enabled and either the parent
        // group is shared or, for a group with no parent, the group itself is shared. For example,
        // a child of a shared parent gives true even when the child's own flag is false.
        boolean shouldUpdateSharedGroup = TermiusStorage.getInstance().isLoggedIn()
                && TermiusStorage.getInstance().isSharingEnabled()
                && (groupDBModel.getParentGroupDBModel() != null && groupDBModel.getParentGroupDBModel().isShared()
                    || groupDBModel.getParentGroupDBModel() == null && groupDBModel.isShared());

        // prepareGroupSharing runs before the group is written, and applyGroupSharing runs after
        // the put in updateSharing.
        sharingHelper.prepareGroupSharing(groupDBModel, shouldUpdateSharedGroup);

        // Four cases: an old id with no new config clears the id and deletes the old row; an old
        // id with a new config updates that row and stores the returned id; with no old id, a
        // present config is saved as new, and otherwise the id is null.
        if (oldGroup.getSshConfigId() != null) {
            if (groupDBModel.getSshConfig() == null) {
                groupDBModel.setSshConfigId(null);
                SshConfigHelper.deleteSshConfig(oldGroup.getSshConfigId().longValue());
            } else {
                groupDBModel.setSshConfigId(SshConfigHelper.updateSshConfig(oldGroup.getSshConfigId().longValue(), groupDBModel.getSshConfig()));
            }

        } else {
            groupDBModel.setSshConfigId(groupDBModel.getSshConfig() != null ? SshConfigHelper.saveSshConfig(groupDBModel.getSshConfig()) : null);
        }
        // Telnet config follows the same four cases as SSH.
        if (oldGroup.getTelnetConfigId() != null) {
            if (groupDBModel.getTelnetConfig() == null) {
                groupDBModel.setTelnetConfigId(null);
                TelnetConfigHelper.deleteTelnetConfig(oldGroup.getTelnetConfigId().longValue());
            } else {
                groupDBModel.setTelnetConfigId(TelnetConfigHelper.updateTelnetConfig(oldGroup.getTelnetConfigId().longValue(), groupDBModel.getTelnetConfig()));
            }

        } else {
            groupDBModel.setTelnetConfigId(groupDBModel.getTelnetConfig() != null ? TelnetConfigHelper.saveTelnetConfig(groupDBModel.getTelnetConfig()) : null);
        }
        groupApiAdapter.putItem(groupDBModel);
        updateSharing(groupDBModel, shouldUpdateSharedGroup);
        return groupDBModel.getIdInDatabase();
    }

    /**
     * Sharing is decided before anything is written. Config rows are saved first so their ids go
     * into the group. Sharing is applied only when postItem returns a non-zero id, and that id is
     * the return value.
     */
    private long createGroup(GroupDBModel groupDBModel) {
        boolean shouldBeAdded = TermiusStorage.getInstance().isLoggedIn()
                && TermiusStorage.getInstance().isSharingEnabled() &&
                (groupDBModel.getParentGroupDBModel() != null && groupDBModel.getParentGroupDBModel().isShared()
                        || groupDBModel.getParentGroupId() == null && groupDBModel.isShared());


        SshProperties sshProperties = groupDBModel.getSshConfig();
        TelnetProperties telnetProperties = groupDBModel.getTelnetConfig();
        // Both helpers are called even when the group has no config of that kind, and whatever id
        // they return is stored on the group.
        Long sshConfigId = SshConfigHelper.saveSshConfig(sshProperties);
        Long telnetConfigId = TelnetConfigHelper.saveTelnetConfig(telnetProperties);
        groupDBModel.setSshConfigId(sshConfigId);
        groupDBModel.setTelnetConfigId(telnetConfigId);
        long id = groupApiAdapter.postItem(groupDBModel);
        if(id != 0){
            updateSharing(groupDBModel, shouldBeAdded);
        }
        return id;
    }
    /**
     * A positive local id means the row already exists; zero or a negative id leads to create.
     */
    void saveGroup(GroupDBModel groupDBModel){
        if(groupDBModel.getIdInDatabase() > 0){
            updateGroup(groupDBModel);
        }else{
            createGroup(groupDBModel);
        }
    }

    public GroupActions(Context context, HostActionHandler.ResultCallback resultCallback, SyncServiceHelper syncHelper) {
        this(context);
        this.callback = resultCallback;
        this.syncHelper = syncHelper;
    }

    /**
     * Passes the changed group id to the callback if one is set, then always starts a full sync.
     */
    public void onGroupChanged(Long data){
        if (callback != null) {
            callback.onResult(data);
        }
        syncHelper.startFullSync();
    }

    /**
     * groupInSharedRoot is the flag the caller worked out before writing; nothing is applied
     * unless the user is logged in with sharing enabled.
     */
    private void updateSharing(GroupDBModel group, boolean groupInSharedRoot) {
        if (TermiusStorage.getInstance().isLoggedIn() && TermiusStorage.getInstance().isSharingEnabled()) {

            sharingHelper.applyGroupSharing(group, groupInSharedRoot);
        }
    }
    /**
     * groupId is not used for deletion; it is only passed to the callback after the groups are
     * removed.
     */
    public void confirmDelete(final List<GroupDBModel> groups, final Long groupId){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        final AlertDialogs alertDialogs = new AlertDialogs(dialog);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons share one listener. Only the positive button deletes, and any press
                // closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE){
                    for(GroupDBModel groupDBModel : groups){
                        deleteGroup(groupDBModel);
                    }
                    // One sync runs after all the listed groups are deleted, not one sync per
                    // group.
                    syncHelper.startFullSync();
                    callback.onResult(groupId);
                }
                dialog.cancel();
                dialog.dismiss();
            }
        };

        alertDialogs.deleteGroupAlert()
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .create().show();
    }
}
