/*
 * Holds one SSH host's settings (host, port, username, password, key label, private key, public
 * key and passphrase) in mutable fields and makes them Parcelable for passing between Android
 * components. writeToParcel and the Parcel constructor work as a pair: they write and read the
 * values in one fixed order. CREATOR is the entry point Android uses to rebuild an instance from a
 * Parcel.
 */
package com.valmenex.terminal.transport.ssh;

import android.os.Parcel;
import android.os.Parcelable;

public class HostAppModel implements Parcelable {
    private String mHost;
    private int mPort;
    private String mUsername;
    private String mPassword;
    private String mPrivateKey;
    private String mPublicKey;
    private String mPassphrase;
    private String mSshKeyLabel;

    /**
     * The parameter order differs from the Parcel order: password comes before the key label here,
     * but the key label is written last. Callers must pass arguments by this signature.
     */
    public HostAppModel(String host, int port, String username, String password, String sshKeyLabel, String privateKey, String publicKey, String passphrase) {
        mHost = host;
        mPort = port;
        mUsername = username;
        mSshKeyLabel = sshKeyLabel;
        mPassword = password;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
        mPassphrase = passphrase;
    }

    public String getHost() {
        return mHost;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPassword() {
        return mPassword;
    }

    public int getPort() {
        return mPort;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getSshKeyLabel() {
        return mSshKeyLabel;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public void setPassphrase(String passphrase) {
        mPassphrase = passphrase;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public void setPrivateKey(String privateKey) {
        mPrivateKey = privateKey;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering only one side
     * shifts every later value into the wrong field.
     */
    protected HostAppModel(Parcel in) {
        mHost = in.readString();
        mPort = in.readInt();
        mUsername = in.readString();
        mPassword = in.readString();
        mPrivateKey = in.readString();
        mPublicKey = in.readString();
        mPassphrase = in.readString();
        mSshKeyLabel = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero, because only strings and one int are written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mHost);
        dest.writeInt(mPort);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeString(mPrivateKey);
        dest.writeString(mPublicKey);
        dest.writeString(mPassphrase);
        dest.writeString(mSshKeyLabel);
    }

    /**
     * Android reads this static field to unparcel instances, and createFromParcel delegates to the
     * protected Parcel constructor.
     */
    public static final Creator<HostAppModel> CREATOR = new Creator<HostAppModel>() {
        @Override
        public HostAppModel createFromParcel(Parcel in) {
            return new HostAppModel(in);
        }

        @Override
        public HostAppModel[] newArray(int size) {
            return new HostAppModel[size];
        }
    };
}
