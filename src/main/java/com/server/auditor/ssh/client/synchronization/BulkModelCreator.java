/*
 * Assembles the outgoing sync payload. getBulkModel takes the pending update lists from every bulk
 * API adapter and, when sharing is disabled, drops shared items from eight of them. It gathers the
 * remote ids of deleted records into a DeleteSet. When identities are not synced, it empties the
 * identity and SSH key lists and clears identity ids on configs and proxies. It then encrypts
 * every list per model, using the team cipher for shared items and the legacy cipher for the rest,
 * runs the local reference checks, and builds the BulkModel.
 */
package com.server.auditor.ssh.client.synchronization;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.FieldCryptor;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.crypto.VersionedStringCipher;
import com.server.auditor.ssh.client.synchronization.api.Shareable;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityBulk;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BulkModelCreator {

    /**
     * Each creator owns one team cipher and one legacy cipher, each over its own EncryptionHelper,
     * reused for every model it encrypts.
     */
    private VersionedStringCipher mTeamCryptor = new VersionedStringCipher(new EncryptionHelper());
    private LegacyStringCipher mRemoteCryptor = new LegacyStringCipher(new EncryptionHelper());

    /**
     * Takes a raw List so that one method serves every model type; a null list is skipped.
     */
    private void encryptBulkModel(List models) {
        if (models == null) {
            return;
        }
        for (Object model : models) {
            if (isShared(model)) {
                FieldCryptor cryptor = new FieldCryptor(mTeamCryptor);
                // A shared model whose encryption returns null throws IllegalStateException, which
                // aborts the whole getBulkModel call; the result for a non-shared model below is
                // not checked.
                if (cryptor.encryptFields(model, model.getClass()) == null) {
                    throw new IllegalStateException("Could not encrypt with team key");
                }
            } else {
                FieldCryptor cryptor = new FieldCryptor(mRemoteCryptor);
                cryptor.encryptFields(model, model.getClass());
            }
        }
    }

    /**
     * A null shared flag counts as not shared, as does any object that is not Shareable.
     */
    private boolean isShared(Object object) {
        return (object instanceof Shareable)
                && (((Shareable) object).getShared() != null)
                && ((Shareable) object).getShared();
    }

    /**
     * The adapter lists are changed in place by the steps below, and those same list objects go
     * into the returned BulkModel unless they are replaced.
     */
    public BulkModel getBulkModel(boolean isFullSync, AdapterRegistry adapterRegistry, String authToken) {
        DeleteSet deleteSet;

        List sshKeyBulkList = adapterRegistry.getSshKeyBulkApiAdapter().getUpdateModels();
        List<IdentityBulk> identityBulkList = adapterRegistry.getIdentityBulkApiAdapter().getUpdateModels();
        List<HostBulk> hostBulkList = adapterRegistry.getHostBulkApiAdapter().getUpdateModels();
        List<SshConfigBulk> sshConfigBulkList = adapterRegistry.getSshConfigBulkApiAdapter().getUpdateModels();
        List<TelnetConfigBulk> telnetConfigBulkList = adapterRegistry.getTelnetConfigBulkApiAdapter().getUpdateModels();
        List<ProxyBulk> proxyBulkList = adapterRegistry.getProxyBulkApiAdapter().getUpdateModels();
        List<SnippetBulk> snippetBulks = adapterRegistry.getSnippetBulkApiAdapter().getUpdateModels();
        List<PortKnockingBulk> portKnockingBulks = adapterRegistry.getPortKnockingBulkApiAdapter().getUpdateModels();
        List<Tag> tagBulks = adapterRegistry.getTagBulkApiAdapter().getUpdateModels();
        List<TagHostBulk> tagHostBulks = adapterRegistry.getTagHostBulkApiAdapter().getUpdateModels();
        List<SnippetHostBulk> snippetHostBulks = adapterRegistry.getSnippetHostBulkApiAdapter().getUpdateModels();
        List<ChainHostBulk> chainHostBulks = adapterRegistry.getChainHostBulkApiAdapter().getUpdateModels();
        List<KnownHostBulk> knownHostBulks = adapterRegistry.getKnownHostBulkApiAdapter().getUpdateModels();
        List<RuleBulk> pfRuleBulks = adapterRegistry.getRuleBulkApiAdapter().getUpdateModels();
        List<GroupBulk> groupBulks = adapterRegistry.getGroupBulkApiAdapter().getUpdateModels();

        //Exclude shared objects from retrieved lists
        if (!TermiusStorage.getInstance().isSharingEnabled()) {
            // Only eight lists are filtered; SSH keys, port knockings, tags, tag-hosts,
            // snippet-hosts, known hosts and rules keep their shared items. Each filtered list
            // must be non-null and support Iterator.remove, which avoids a
            // ConcurrentModificationException while looping.
            for (Iterator<IdentityBulk> bulkIterator = identityBulkList.iterator(); bulkIterator.hasNext(); ) {
                Boolean isShared = bulkIterator.next().getShared();
                // Items flagged true, null and false leave two behind; only the true one is
                // removed.
                if (isShared != null && isShared) {
                    bulkIterator.remove();
                }
            }
            for (Iterator<ProxyBulk> bulkIterator = proxyBulkList.iterator(); bulkIterator.hasNext(); ) {
                Boolean isShared = bulkIterator.next().getShared();
                if (isShared != null && isShared) {
                    bulkIterator.remove();
                }
            }
            for (Iterator<SnippetBulk> bulkIterator = snippetBulks.iterator(); bulkIterator.hasNext(); ) {
                Boolean isShared = bulkIterator.next().getShared();
                if (isShared != null && isShared) {
                    bulkIterator.remove();
                }
            }
            for (Iterator<SshConfigBulk> bulkIterator = sshConfigBulkList.iterator(); bulkIterator.hasNext(); ) {
                Boolean isShared = bulkIterator.next().getShared();
                if (isShared != null && isShared) {
                    bulkIterator.remove();
                }
            }
            for (Iterator<TelnetConfigBulk> bulkIterator = telnetConfigBulkList.iterator(); bulkIterator.hasNext(); ) {
                Boolean isShared = bulkIterator.next().getShared();
                if (isShared != null && isShared) {
                    bulkIterator.remove();
                }
            }
            for (Iterator<HostBulk> bulkIterator = hostBulkList.iterator(); bulkIterator.hasNext(); ) {
                Boolean isShared = bulkIterator.next().getShared();
                if (isShared != null && isShared) {
                    bulkIterator.remove();
                }
            }
            for (Iterator<GroupBulk> bulkIterator = groupBulks.iterator(); bulkIterator.hasNext(); ) {
                Boolean isShared = bulkIterator.next().getShared();
                if (isShared != null && isShared) {
                    bulkIterator.remove();
                }
            }
            for (Iterator<ChainHostBulk> bulkIterator = chainHostBulks.iterator(); bulkIterator.hasNext(); ) {
                Boolean isShared = bulkIterator.next().getShared();
                if (isShared != null && isShared) {
                    bulkIterator.remove();
                }
            }
        }

        // Arguments are positional and must match DeleteSet's constructor order: SSH key,
        // tag-host, identity, host, SSH config, telnet config, proxy, snippet, port knocking,
        // rule, group, tag, known host, snippet-host, chain host.
        deleteSet = new DeleteSet(
                adapterRegistry.getSshKeyDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getTagHostDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getIdentityDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getHostsDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getSshConfigDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getTelnetConfigDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getProxyDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getSnippetDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getPortKnockingDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getPFRulesDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getGroupDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getTagDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getKnownHostsDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getSnippetHostDBAdapter().getDeletedRemoteId(),
                adapterRegistry.getChainHostsDBAdapter().getDeletedRemoteId());

        if (!SyncServiceHelper.isIdentitySynced()) {
            // Fresh empty lists replace the adapter lists, so no identities or keys are encrypted,
            // checked or placed in the payload.
            identityBulkList = new ArrayList<>();
            sshKeyBulkList = new ArrayList<>();

            // Identities are not synced, so drop the references to them
            if (sshConfigBulkList != null) {
                for (SshConfigBulk config : sshConfigBulkList) {
                    config.setIdentityId(null);
                }
            }

            if (telnetConfigBulkList != null) {
                for (TelnetConfigBulk config : telnetConfigBulkList) {
                    config.setIdentityId(null);
                }
            }

            if (proxyBulkList != null) {
                for (ProxyBulk proxy : proxyBulkList) {
                    proxy.setIdentityId(null);
                }
            }

            // The SSH key and identity slots are empty, so deletions of those records are left out
            // too; every other slot is queried again.
            deleteSet = new DeleteSet(
                    new ArrayList<>(),
                    adapterRegistry.getTagHostDBAdapter().getDeletedRemoteId(),
                    new ArrayList<>(),
                    adapterRegistry.getHostsDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getSshConfigDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getTelnetConfigDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getProxyDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getSnippetDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getPortKnockingDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getPFRulesDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getGroupDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getTagDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getKnownHostsDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getSnippetHostDBAdapter().getDeletedRemoteId(),
                    adapterRegistry.getChainHostsDBAdapter().getDeletedRemoteId());
        }

        // Encryption runs after the shared filter and the identity step, so dropped items are
        // never encrypted; a shared item that fails team encryption stops the build here.
        encryptBulkModel(snippetBulks);
        encryptBulkModel(portKnockingBulks);
        encryptBulkModel(sshKeyBulkList);
        encryptBulkModel(identityBulkList);
        encryptBulkModel(sshConfigBulkList);
        encryptBulkModel(telnetConfigBulkList);
        encryptBulkModel(proxyBulkList);
        encryptBulkModel(hostBulkList);
        encryptBulkModel(pfRuleBulks);
        encryptBulkModel(tagHostBulks);
        encryptBulkModel(snippetHostBulks);
        encryptBulkModel(knownHostBulks);
        encryptBulkModel(tagBulks);
        encryptBulkModel(groupBulks);
        encryptBulkModel(chainHostBulks);

        // The reference checks run on the already filtered lists, each with its type's DB adapter,
        // so items removed above are absent from the lists they check against. For example, with
        // sharing off, a shared identity is no longer in identityBulkList when the SSH configs are
        // checked.
        BulkBadReferencesFilterKt.checkSshConfigsLocalReferences(sshConfigBulkList, identityBulkList, proxyBulkList, snippetBulks, adapterRegistry.getSshConfigDBAdapter());
        BulkBadReferencesFilterKt.checkTelnetConfigsLocalReferences(telnetConfigBulkList, identityBulkList, adapterRegistry.getTelnetConfigDBAdapter());
        BulkBadReferencesFilterKt.checkHostsLocalReferences(hostBulkList, sshConfigBulkList, telnetConfigBulkList, groupBulks, adapterRegistry.getHostsDBAdapter());
        BulkBadReferencesFilterKt.checkGroupsLocalReferences(groupBulks, sshConfigBulkList, telnetConfigBulkList, adapterRegistry.getGroupDBAdapter());
        BulkBadReferencesFilterKt.checkIdentitiesLocalReferences(identityBulkList, sshKeyBulkList, adapterRegistry.getIdentityDBAdapter());
        BulkBadReferencesFilterKt.checkPortForwardingRulesLocalReferences(pfRuleBulks, hostBulkList, adapterRegistry.getPFRulesDBAdapter());
        BulkBadReferencesFilterKt.checkPortKnockingsLocalReferences(portKnockingBulks, hostBulkList, adapterRegistry.getPortKnockingDBAdapter());
        BulkBadReferencesFilterKt.checkProxiesLocalReferences(proxyBulkList, identityBulkList, adapterRegistry.getProxyDBAdapter());
        BulkBadReferencesFilterKt.checkTagHostsLocalReferences(tagHostBulks, hostBulkList, tagBulks, adapterRegistry.getTagHostDBAdapter());
        BulkBadReferencesFilterKt.checkSnippetHostsLocalReferences(snippetHostBulks, hostBulkList, snippetBulks, adapterRegistry.getSnippetHostDBAdapter());
        BulkBadReferencesFilterKt.checkChainHostsLocalReferences(chainHostBulks, sshConfigBulkList, adapterRegistry.getChainHostsDBAdapter());

        // Arguments are positional and follow BulkModel's constructor order; isFullSync and
        // authToken pass through unchanged.
        return new BulkModel(isFullSync, hostBulkList, sshConfigBulkList, telnetConfigBulkList, proxyBulkList,
                snippetBulks, portKnockingBulks, sshKeyBulkList, groupBulks, tagBulks,
                tagHostBulks, snippetHostBulks, chainHostBulks, knownHostBulks, pfRuleBulks,
                identityBulkList, deleteSet, authToken);
    }
}
