/*
 * Stores identities in the identity table, with the password column run through one shared cipher.
 * toRow encrypts the password on the way in, and createItemFromCursor decrypts it on the way out
 * and attaches the identity's ssh key from the SshKeyDBAdapter. Writes that pass raw
 * ContentValues, such as bulkInsert, do not go through toRow.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.callbacks.ContentValuesConvertible;
import com.server.auditor.ssh.client.crypto.DefaultCryptor;
import com.server.auditor.ssh.client.crypto.api.StringCipher;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * Identities; their passwords are stored encrypted with the device's key and read back in plain.
 */
public class IdentityDBAdapter extends DbAdapterAbstract<IdentityDBModel> {

    private static final StringCipher sCryptor = new DefaultCryptor();

    public IdentityDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "identity";
    }

    /**
     * The identity with its password in plain and its key read too.
     */
    @Override
    public IdentityDBModel createItemFromCursor(Cursor cursor) {
        IdentityDBModel item = new IdentityDBModel(cursor);
        // Decrypting here means every read path, the sync one included, hands out the password in
        // plain.
        item.setPassword(sCryptor.decrypt(item.getPassword()));
        if (item.getSshKeyId() != null) {
            item.setSshKey(AdapterRegistry.getInstance().getSshKeyDBAdapter().getItemByLocalId(item.getSshKeyId()));
        }
        return item;
    }

    @Override
    public IdentityDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // Builds on createItemFromCursor, so the password is plain and the attached key object is
        // still the one loaded by local id; only sshKeyId is swapped for the server id.
        IdentityDBModel item = createItemFromCursor(cursor);
        item.setSshKeyId(toRemoteId(AdapterRegistry.getInstance().getSshKeyDBAdapter(), item.getSshKeyId()));
        return item;
    }

    @Override
    protected ContentValues toRow(ContentValuesConvertible item) {
        ContentValues row = super.toRow(item);
        // Replaces the row's password value with its encrypted form before the row reaches the
        // provider.
        row.put("password", sCryptor.encrypt(row.getAsString("password")));
        return row;
    }

    /**
     * The stored identity with its key, or null.
     */
    public Identity getApplicationModel(long id) {
        IdentityDBModel model = getItemByLocalId(id);
        return model != null ? model.convertToIdentity() : null;
    }

    /**
     * The identities the user saved by name (visible ones), deleted ones left out.
     */
    public List<Identity> getItemsForBaseAdapter() {
        List<Identity> identities = new ArrayList<>();
        // Both arguments are strings: status 2 marks deleted rows and is_visible 1 marks visible
        // ones.
        for (IdentityDBModel model : getItemList("status != ? AND is_visible = ?", new String[]{"2", "1"})) {
            identities.add(model.convertToIdentity());
        }
        return identities;
    }
}
