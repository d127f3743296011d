/*
 * Sends a store subscription to restore: the platform, the user's id in the shop, the subscription
 * id and the package name, plus an AmplitudeSession that is passed only at construction. Gson
 * writes the fields in snake_case, but the package name lacks @Expose, so a Gson that keeps only
 * exposed fields leaves it out. Across a Parcel the four strings go first and the session last,
 * and the Parcel constructor reads them in that same order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RestoreSubscription implements Parcelable {

    /**
     * The tokenSubs argument becomes the "user_id_in_shop" value that getUserIdInShop returns.
     */
    public RestoreSubscription(
            String platform,
            String tokenSubs,
            String subscriptionId,
            AmplitudeSession amplitudeSession,
            String packageName
    ) {
        this.mPlatform = platform;
        this.mUserIdInShop = tokenSubs;
        this.mSubscriptionId = subscriptionId;
        this.mAmplitudeSession = amplitudeSession;
        this.mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public String getSubscriptionId() {
        return mSubscriptionId;
    }

    public String getUserIdInShop() {
        return mUserIdInShop;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public void setPlatform(String platform) {
        this.mPlatform = platform;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.mSubscriptionId = subscriptionId;
    }

    public void setUserIdInShop(String userIdInShop) {
        this.mUserIdInShop = userIdInShop;
    }

    @Expose
    @SerializedName("platform")
    private String mPlatform;

    @Expose
    @SerializedName("user_id_in_shop")
    private String mUserIdInShop;

    @Expose
    @SerializedName("subscription_id")
    private String mSubscriptionId;

    @SerializedName("package_name")
    private String mPackageName;

    /**
     * Has no getter or setter, so only the constructor or unparcelling can set it.
     */
    @Expose
    @SerializedName("amplitude_session")
    private AmplitudeSession mAmplitudeSession;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mPlatform);
        parcel.writeString(mUserIdInShop);
        parcel.writeString(mSubscriptionId);
        parcel.writeString(mPackageName);
        // writeParcelable records the session's class name, or a null marker when the session is
        // null, so readParcelable below yields null in that case.
        parcel.writeParcelable(mAmplitudeSession, i);
    }

    public static final Parcelable.Creator<RestoreSubscription> CREATOR = new Parcelable.Creator<RestoreSubscription>() {
        public RestoreSubscription createFromParcel(Parcel in) {
            return new RestoreSubscription(in);
        }

        public RestoreSubscription[] newArray(int size) {
            return new RestoreSubscription[size];
        }
    };

    public RestoreSubscription(Parcel parcel) {
        mPlatform = parcel.readString();
        mUserIdInShop = parcel.readString();
        mSubscriptionId = parcel.readString();
        mPackageName = parcel.readString();
        // The class loader of AmplitudeSession lets the Parcel find that class when it recreates
        // the nested object.
        mAmplitudeSession = parcel.readParcelable(AmplitudeSession.class.getClassLoader());
    }
}
