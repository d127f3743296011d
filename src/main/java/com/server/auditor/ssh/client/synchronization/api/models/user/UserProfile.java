/*
 * Holds the account profile sent by the server: Gson fills it through the no-argument constructor,
 * and it moves between Android components as a Parcel. Only mIsHasTeam has a setter, so every
 * other field is read-only once parsed.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfile implements Parcelable{

    @Expose
    @SerializedName("id")
    private int mId;

    /**
     * A boxed Integer, so an absent user_id stays null instead of becoming 0.
     */
    @SerializedName("user_id")
    private Integer mUserId = null;

    @Expose
    @SerializedName("key_sha512")
    private String mKeySha;

    @Expose
    @SerializedName("pro_mode")
    private boolean mIsProMode;

    @Expose
    @SerializedName("is_email_confirmed")
    private boolean mIsEmailVerified;

    @Expose
    @SerializedName("team")
    private boolean mIsHasTeam;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    @Expose
    @SerializedName("plan_type")
    private String mPlanType;

    @SerializedName("two_factor_auth")
    private boolean mIsTwoFactorAuth;

    public UserProfile() {
    }

    public int getId() {
        return mId;
    }

    public String getKeySha() {
        return mKeySha;
    }

    public String getPlanType() {
        return mPlanType;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public Integer getUserId() {
        return mUserId;
    }

    public boolean isEmailVerified() {
        return mIsEmailVerified;
    }

    public boolean isHasTeam() {
        return mIsHasTeam;
    }

    public boolean isProMode() {
        return mIsProMode;
    }

    public boolean isTwoFactorAuth() {
        return mIsTwoFactorAuth;
    }

    public void setHasTeam(boolean hasTeam) {
        mIsHasTeam = hasTeam;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        // writeValue stores a type marker with the value, so a null mUserId survives the round
        // trip, which writeInt could not do.
        dest.writeValue(this.mUserId);
        dest.writeString(this.mKeySha);
        // Each boolean goes out as one byte, 1 for true and 0 for false. The reader treats any
        // non-zero byte as true.
        dest.writeByte(this.mIsProMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsEmailVerified ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsHasTeam ? (byte) 1 : (byte) 0);
        dest.writeString(this.mUpdatedAt);
        dest.writeString(this.mPlanType);
        dest.writeByte(this.mIsTwoFactorAuth ? (byte) 1 : (byte) 0);
    }

    protected UserProfile(Parcel in) {
        this.mId = in.readInt();
        // readValue needs a class loader; Integer's loader is enough for a boxed integer or a
        // null.
        this.mUserId = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mKeySha = in.readString();
        this.mIsProMode = in.readByte() != 0;
        this.mIsEmailVerified = in.readByte() != 0;
        this.mIsHasTeam = in.readByte() != 0;
        this.mUpdatedAt = in.readString();
        this.mPlanType = in.readString();
        this.mIsTwoFactorAuth = in.readByte() != 0;
    }

    public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
