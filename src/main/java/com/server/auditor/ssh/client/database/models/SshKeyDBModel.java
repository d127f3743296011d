/*
 * Maps an ssh key row between a Cursor, ContentValues and a Parcel, on top of the sync columns of
 * SyncableModel. The column names differ from the field names: the label is stored in title, the
 * passphrase in passPhrase, and the creation time in created_at. The cursor constructor and
 * toContentValues both use these same names. key_type can only be filled from the cursor, the
 * Parcel or setKeyType; both public constructors leave it null. The Parcel constructor reads the
 * private key, passphrase and every other field in the exact order writeToParcel writes them, and
 * getLocalId exposes the row's _id for LocalIdentifiable.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.keymanager.LocalIdentifiable;

/**
 * A row of ssh_key: a private key with its passphrase and public part, under a label. The key
 * material is kept as the caller gives it (encrypted or not).
 */
public class SshKeyDBModel extends SyncableModel implements Parcelable, LocalIdentifiable {

    public static final Parcelable.Creator<SshKeyDBModel> CREATOR = new Parcelable.Creator<SshKeyDBModel>() {
        @Override
        public SshKeyDBModel createFromParcel(Parcel in) {
            return new SshKeyDBModel(in);
        }

        @Override
        public SshKeyDBModel[] newArray(int size) {
            return new SshKeyDBModel[size];
        }
    };

    private String mLabel;
    private String mPassphrase;
    private String mPrivateKey;
    private String mPublicKey;
    private String mDateTime;
    /**
     * The key's algorithm name (see KeyType), or null while not worked out.
     */
    private String mKeyType;

    /**
     * A new key has no creation time and no key type, and its id_on_server is -1 until upload.
     */
    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey) {
        mLabel = label;
        mPassphrase = passphrase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
    }

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey,
                         String dateTime, long idOnServer, int status) {
        // Passes null as updated_at; the given dateTime goes into created_at instead.
        super(idOnServer, null, status);
        mLabel = label;
        mPassphrase = passphrase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
        mDateTime = dateTime;
    }

    public SshKeyDBModel(Cursor cursor) {
        super(cursor);
        // The label is stored in the title column, the same one toContentValues writes it to.
        mLabel = cursor.getString(cursor.getColumnIndex("title"));
        mPassphrase = cursor.getString(cursor.getColumnIndex("passPhrase"));
        mPrivateKey = cursor.getString(cursor.getColumnIndex("privateKey"));
        mPublicKey = cursor.getString(cursor.getColumnIndex("publicKey"));
        mDateTime = cursor.getString(cursor.getColumnIndex("created_at"));
        // key_type may be NULL in the row, which leaves mKeyType null as getString returns it.
        mKeyType = cursor.getString(cursor.getColumnIndex("key_type"));
    }

    /**
     * Reads in write order: five sync fields, then label, passphrase, private key, public key,
     * date and key type. Inserting a field in only one of the two methods shifts every later
     * field.
     */
    protected SshKeyDBModel(Parcel in) {
        mIdInDatabase = in.readLong();
        mIdOnServer = (Long) in.readValue(Long.class.getClassLoader());
        mStatus = in.readInt();
        mUpdatedAtTime = in.readString();
        mIsShared = in.readByte() != 0;
        mLabel = in.readString();
        mPassphrase = in.readString();
        mPrivateKey = in.readString();
        mPublicKey = in.readString();
        mDateTime = in.readString();
        mKeyType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mIdInDatabase);
        dest.writeValue(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAtTime);
        // Written as one byte: 1 for shared and 0 otherwise; the constructor reads any nonzero
        // byte as true.
        dest.writeByte(mIsShared ? (byte) 1 : (byte) 0);
        dest.writeString(mLabel);
        dest.writeString(mPassphrase);
        dest.writeString(mPrivateKey);
        dest.writeString(mPublicKey);
        // The key material and passphrase are written as the model holds them, in whatever form
        // the caller stored them.
        dest.writeString(mDateTime);
        dest.writeString(mKeyType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = super.toContentValues();
        cv.put("title", mLabel);
        cv.put("passPhrase", mPassphrase);
        cv.put("privateKey", mPrivateKey);
        cv.put("publicKey", mPublicKey);
        cv.put("created_at", mDateTime);
        // A null key type is stored as NULL, so the row keeps the not-yet-known state.
        cv.put("key_type", mKeyType);
        return cv;
    }

    @Override
    public long getLocalId() {
        return getIdInDatabase();
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public void setPassphrase(String passphrase) {
        mPassphrase = passphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public void setPrivateKey(String privateKey) {
        mPrivateKey = privateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }

    public String getKeyType() {
        return mKeyType;
    }

    public void setKeyType(String keyType) {
        mKeyType = keyType;
    }
}
