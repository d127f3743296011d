/*
 * Carries the two base64 salt strings mapped from the JSON keys "salt" and "hmac_salt", and writes
 * them to a Parcel in that order. Subclasses such as ApiKey call super(in) and super.writeToParcel
 * before handling their own fields, so the salts sit at the head of the parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CryptoSpec implements Parcelable {

    public static final Creator<CryptoSpec> CREATOR = new Creator<CryptoSpec>() {
        @Override
        public CryptoSpec createFromParcel(Parcel in) {
            return new CryptoSpec(in);
        }

        @Override
        public CryptoSpec[] newArray(int size) {
            return new CryptoSpec[size];
        }
    };

    @SerializedName(value = "salt")
    @Expose
    private String mBase64Salt;
    @SerializedName(value = "hmac_salt")
    @Expose
    private String mBase64HmacSalt;

    public CryptoSpec() {
        super();
    }

    /**
     * Reads must mirror writeToParcel; swapping these two lines would silently exchange the salts.
     */
    public CryptoSpec(Parcel in) {
        mBase64Salt = in.readString();
        mBase64HmacSalt = in.readString();
    }

    public String getBase64HMacSalt() {
        return mBase64HmacSalt;
    }

    public String getBase64Salt() {
        return mBase64Salt;
    }

    /**
     * The parameter shadows the field, hence the explicit this.
     */
    public void setBase64HmacSalt(String mBase64HmacSalt) {
        this.mBase64HmacSalt = mBase64HmacSalt;
    }

    public void setBase64Salt(String mBase64Salt) {
        this.mBase64Salt = mBase64Salt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBase64Salt);
        dest.writeString(mBase64HmacSalt);
    }
}
