package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.callbacks.ContentValuesConvertible;
import com.server.auditor.ssh.client.crypto.DefaultCryptor;
import com.server.auditor.ssh.client.crypto.api.StringCipher;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * Keys; the private key and passphrase are stored encrypted with the device's key and read back
 * in plain.
 */
public class SshKeyDBAdapter extends DbAdapterAbstract<SshKeyDBModel> {

    /**
     * One cipher instance serves every adapter of this class.
     */
    private static final StringCipher sCryptor = new DefaultCryptor();

    public SshKeyDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    protected String getTable() {
        return "ssh_key";
    }

    @Override
    public SshKeyDBModel createItemFromCursor(Cursor cursor) {
        SshKeyDBModel item = new SshKeyDBModel(cursor);
        // The row holds the encrypted text; the model handed back carries the plain key and
        // passphrase, so anything that stores it again must go through toRow.
        item.setPrivateKey(sCryptor.decrypt(item.getPrivateKey()));
        item.setPassphrase(sCryptor.decrypt(item.getPassphrase()));
        return item;
    }

    @Override
    protected ContentValues toRow(ContentValuesConvertible item) {
        ContentValues row = super.toRow(item);
        // Encrypts after the base class has built the row, so the model itself stays plain. These
        // keys must match the model's column names exactly, including the casing of "passPhrase".
        row.put("privateKey", sCryptor.encrypt(row.getAsString("privateKey")));
        row.put("passPhrase", sCryptor.encrypt(row.getAsString("passPhrase")));
        return row;
    }

    /**
     * Rows of this table point at no other synced rows, so this is the same as
     * createItemFromCursor.
     */
    @Override
    public SshKeyDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return createItemFromCursor(cursor);
    }
}
