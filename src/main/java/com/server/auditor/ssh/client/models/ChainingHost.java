/*
 * Keeps an ordered host list together with the nullable id of the ssh config that owns it. It
 * travels between components as a Parcelable: writeToParcel writes the id and then the list, and
 * the parcel constructor reads them back in the same order. getHeader turns the list into one
 * display line, e.g. hosts with aliases "web" and "db" give "web, db", and an empty list gives "".
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts a connection hops through, in order, for the ssh config they belong to.
 */
public class ChainingHost implements Parcelable {

    public static final Parcelable.Creator<ChainingHost> CREATOR = new Parcelable.Creator<ChainingHost>() {
        @Override
        public ChainingHost createFromParcel(Parcel in) {
            return new ChainingHost(in);
        }

        @Override
        public ChainingHost[] newArray(int size) {
            return new ChainingHost[size];
        }
    };

    private Long mSshConfigId;
    private List<Host> mHostList;

    public ChainingHost() {
        // Starts with no config id and an empty, growable list, so getHeader has a list to walk.
        this(null, new ArrayList<>());
    }

    public ChainingHost(Long sshConfigId, List<Host> hostList) {
        mSshConfigId = sshConfigId;
        // Stores the caller's list reference itself, so later changes made through that reference
        // show up here.
        mHostList = hostList;
    }

    protected ChainingHost(Parcel in) {
        // readValue pairs with writeValue, which keeps a null id distinct from any number.
        mSshConfigId = (Long) in.readValue(Long.class.getClassLoader());
        mHostList = new ArrayList<>();
        // The list is always rebuilt fresh here, with each entry unparcelled through Host.CREATOR.
        in.readTypedList(mHostList, Host.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mSshConfigId);
        dest.writeTypedList(mHostList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The hosts' header texts in chain order, comma separated.
     */
    public String getHeader() {
        List<String> headers = new ArrayList<>();
        for (Host host : mHostList) {
            headers.add(host.getHeaderText());
        }
        return TextUtils.join(", ", headers);
    }

    public List<Host> getHostList() {
        return mHostList;
    }

    public void setHostList(List<Host> hostList) {
        mHostList = hostList;
    }

    public Long getSshConfigId() {
        return mSshConfigId;
    }

    public void setSshConfigId(Long sshConfigId) {
        mSshConfigId = sshConfigId;
    }
}
