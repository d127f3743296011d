/*
 * Trial state from the server: a detail, an active flag, valid-until and creation strings and a
 * status, all of which can be set after parsing. Only valid-until lacks @Expose, so a Gson limited
 * to exposed fields leaves it null, matching its explicit default.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrialStatus implements Parcelable {

    @Expose
    @SerializedName("detail")
    private String mDetail;

    /**
     * Primitive, so it is false when the JSON omits is_active.
     */
    @Expose
    @SerializedName("is_active")
    private boolean mIsActive;

    @SerializedName("valid_until")
    private String mValidUntil = null;

    @Expose
    @SerializedName("created_at")
    private String mCreatedAt;

    @Expose
    @SerializedName("status")
    private String mStatus;

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getDetail() {
        return mDetail;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getValidUntil() {
        return mValidUntil;
    }


    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public void setValidUntil(String validUntil) {
        mValidUntil = validUntil;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flag is written as one byte, 1 for true and 0 for false. A reader must take that
        // byte first, then valid-until, created-at and status in this order.
        parcel.writeByte((byte) (mIsActive ? 1 : 0));
        parcel.writeString(mValidUntil);
        parcel.writeString(mCreatedAt);
        parcel.writeString(mStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
