package com.server.auditor.ssh.client.synchronization.merge;

import com.server.auditor.ssh.client.crypto.EncryptionHelper;
import com.server.auditor.ssh.client.crypto.FieldCryptor;
import com.server.auditor.ssh.client.crypto.LegacyStringCipher;
import com.server.auditor.ssh.client.crypto.VersionedStringCipher;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.SyncableModel;
import com.server.auditor.ssh.client.synchronization.SyncIntentService;
import com.server.auditor.ssh.client.synchronization.api.Shareable;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

import java.util.List;

/**
 * Merges one kind of item from a bulk sync into its local table: each item the server sent, then
 * the server's deletions of that kind.
 */
public abstract class BulkDataMergeService<T> {

    public abstract void deleteItems(DeleteSet deleteSet);

    /**
     * Used for every merge except the first.
     */
    public abstract void mergeDefaultTime(T item);

    /**
     * Used only when mergeType is FirstMerge.
     */
    public abstract void mergeFirstTime(T item);

    /**
     * Items arrive with their fields encrypted: shared ones with the team key, the others with the
     * personal keys. An item that cannot be decrypted is not merged.
     */
    public void merge(List<T> items, DeleteSet deleteSet, SyncIntentService.MergeType mergeType) {
        if (items != null) {
            // Both ciphers share one key source. They are made once per call, not once per item.
            EncryptionHelper keySource = new EncryptionHelper();
            FieldCryptor personal = new FieldCryptor(new LegacyStringCipher(keySource));
            FieldCryptor team = new FieldCryptor(new VersionedStringCipher(keySource));
            for (T item : items) {
                // Only an explicit TRUE counts as shared. Null or false means the personal keys.
                boolean shared = item instanceof Shareable && Boolean.TRUE.equals(((Shareable) item).getShared());
                // The null check comes before getClass(). A null result from decryptFields means
                // decryption failed, so the item is skipped and its local row keeps its old
                // values.
                if (item == null || (shared ? team : personal).decryptFields(item, item.getClass()) == null) {
                    continue;
                }
                if (mergeType == SyncIntentService.MergeType.FirstMerge) {
                    mergeFirstTime(item);
                } else {
                    mergeDefaultTime(item);
                }
            }
        }
        // Deletions run after this kind's updates, so an id that is both updated and deleted ends
        // up deleted.
        if (deleteSet != null) {
            deleteItems(deleteSet);
        }
    }

    /**
     * The local id of the row that holds this server id, or null when no row holds it.
     */
    protected static Long localId(DbAdapterAbstract adapter,
                                  WithRecourseId reference) {
        if (reference == null) {
            return null;
        }
        // The adapter's rows must be SyncableModel, or this cast throws.
        SyncableModel model = (SyncableModel) adapter.getItemByRemoteId(reference.getId());
        return model != null ? model.getIdInDatabase() : null;
    }

    /**
     * Stores the merged row: over the local row the server names by local id, else over the row
     * with that server id (inserted when there is none).
     */
    protected static void store(DbAdapterAbstract adapter,
                                SyncableModel model,
                                Long localId, long remoteId) {
        if (localId == null) {
            adapter.editByRemoteId(remoteId, model);
        } else {
            // The model takes the local id before the write, so the stored row keeps that id.
            model.setIdInDatabase(localId);
            adapter.editByLocalId(localId, model);
        }
    }
}
