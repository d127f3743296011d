/*
 * Carries an SSH key's label, passphrase, private key and public key as four public fields, each
 * marked @Encrypted and @Expose and serialized under its snake_case name. An object can be built
 * empty for Gson, from raw strings, or from a database model, and the bulk, change-password and
 * full-data key models extend it.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKey {
    @Encrypted
    @SerializedName("label")
    @Expose
    public String mLabel;

    @Encrypted
    @SerializedName("passphrase")
    @Expose
    public String mPassphrase;

    @Encrypted
    @SerializedName("private_key")
    @Expose
    public String mPrivateKey;

    @Encrypted
    @SerializedName("public_key")
    @Expose
    public String mPublicKey;

    public SshKey() {
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    /**
     * Stores the arguments as given, nulls included, unlike the database-model constructor below.
     */
    public SshKey(String label, String passphrase, String privateKey, String publicKey) {
        mLabel = label;
        mPassphrase = passphrase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
    }

    /**
     * Copies each value from the database model and replaces any null with "", so none of the four
     * fields is null afterwards; a key without a passphrase, for example, gets a passphrase of "".
     * The model argument itself must not be null.
     */
    public SshKey(SshKeyDBModel mSshKeyDBModel) {
        if (mSshKeyDBModel.getLabel() != null) {
            mLabel = mSshKeyDBModel.getLabel();
        } else {
            mLabel = "";
        }

        if (mSshKeyDBModel.getPassphrase() != null) {
            mPassphrase = mSshKeyDBModel.getPassphrase();
        } else {
            mPassphrase = "";
        }

        if (mSshKeyDBModel.getPrivateKey() != null) {
            mPrivateKey = mSshKeyDBModel.getPrivateKey();
        } else {
            mPrivateKey = "";
        }

        if (mSshKeyDBModel.getPublicKey() != null) {
            mPublicKey = mSshKeyDBModel.getPublicKey();
        } else {
            mPublicKey = "";
        }
    }
}
