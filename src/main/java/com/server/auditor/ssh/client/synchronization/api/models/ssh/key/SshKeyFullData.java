/*
 * Represents a full SSH key record parsed by Gson. It adds the server id, local id and created and
 * updated timestamps to the key fields, and converts the record into ContentValues for a database
 * write.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;

public class SshKeyFullData extends SshKey implements CryptoErrorInterface {
    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("local_id")
    private Long mLocalId;

    @Expose
    @SerializedName("created_at")
    private String mCreatedAt;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    public String getCreatedTime() {
        return mCreatedAt;
    }

    /**
     * Returns the server id, which comes from the JSON key "id", to satisfy CryptoErrorInterface.
     */
    @Override
    public int getId() {
        return mId;
    }

    public Long getLocalId() {
        return mLocalId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Maps the fields onto the columns title, privateKey, publicKey, passPhrase, datetime and
     * id_on_server. The local id and created time are left out, and the updated timestamp is
     * stored exactly as received, with no timezone conversion.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("title", mLabel);
        contentValues.put("privateKey", mPrivateKey);
        contentValues.put("publicKey", mPublicKey);
        contentValues.put("passPhrase", mPassphrase);
        contentValues.put("datetime", getUpdatedAt());
        contentValues.put("id_on_server", mId);
        return contentValues;
    }
}
