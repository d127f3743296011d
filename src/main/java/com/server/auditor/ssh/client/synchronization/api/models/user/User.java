/*
 * Carries sign-up or login data for the API: credentials, store subscription details, an
 * AmplitudeSession and a push token. An instance can be built from arguments, from a Bundle using
 * the BUNDLE_* keys, or from a Parcel, and Gson writes the annotated fields in snake_case. The
 * Amazon id, package name and push token have no @Expose, so a Gson set to keep only exposed
 * fields leaves them out.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {
    /**
     * Keys the Bundle constructor looks for; each one maps to a single field and is read only when
     * it is present.
     */
    public static final String BUNDLE_USERNAME = "sa_api_username";
    public static final String BUNDLE_PASSWORD1 = "sa_api_password1";
    public static final String BUNDLE_PASSWORD2 = "sa_api_password2";
    public static final String BUNDLE_PLATFORM = "sa_api_platform";
    public static final String BUNDLE_TOKEN_SUBS = "sa_api_token_subs";
    public static final String BUNDLE_SUBSCRIPTION_ID = "sa_api_subscripion_id";
    public static final String BUNDLE_AMAZON_USER_ID = "sa_amazon_user_id";
    public static final String BUNDLE_PACKAGE_NAME = "sa_package_name";
    public static final String BUNDLE_PUSH_TOKEN = "sa_api_header_push_token";

    public User() {
    }

    @Expose
    @SerializedName("username")
    private String mUsername;

    @Expose
    @SerializedName("password1")
    private String mPassword1;

    @Expose
    @SerializedName("password2")
    private String mPassword2;

    @Expose
    @SerializedName("platform")
    private String mPlatform;

    @Expose
    @SerializedName("user_id_in_shop")
    private String mTokenSubscription;

    @Expose
    @SerializedName("subscription_id")
    private String mSubscriptionId;

    /**
     * Starts as an empty string, which the Bundle constructor keeps when its key is absent; the
     * nine-argument constructor overwrites it, even with null.
     */
    @SerializedName("amazon_user_id")
    private String mAmazonUserId = "";

    @SerializedName("package_name")
    private String mPackageName;

    /**
     * Has no Gson annotation and no setter; only the Bundle and Parcel constructors fill it.
     */
    private String mPushToken;

    @Expose
    @SerializedName("amplitude_session")
    private AmplitudeSession mAmplitudeSession;

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mUsername);
        parcel.writeString(mPassword1);
        parcel.writeString(mPassword2);
        // The session is written fourth, between the passwords and the platform. The Parcel
        // constructor must read it at the same position, or every later string shifts.
        parcel.writeParcelable(mAmplitudeSession, i);
        parcel.writeString(mPlatform);
        parcel.writeString(mTokenSubscription);
        parcel.writeString(mSubscriptionId);
        parcel.writeString(mPackageName);
        parcel.writeString(mAmazonUserId);
        parcel.writeString(mPushToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Sets every field except the push token, which stays null.
     */
    public User(String username, String password1, String password2, AmplitudeSession amplitudeSession,
                String platform, String tokenSubs, String subscriptionId, String amazonUserId,
                String packageName) {
        this.mUsername = username;
        this.mPassword1 = password1;
        this.mPassword2 = password2;
        this.mPlatform = platform;
        this.mTokenSubscription = tokenSubs;
        this.mAmazonUserId = amazonUserId;
        this.mSubscriptionId = subscriptionId;
        this.mPackageName = packageName;
        this.mAmplitudeSession = amplitudeSession;
    }

    /**
     * Leaves platform, token and subscription id null, unlike the three-argument constructor, and
     * keeps the empty Amazon id default.
     */
    public User(String username) {
        this.mUsername = username;
    }

    public User(String username, String password1, String password2) {
        this.mUsername = username;
        this.mPassword1 = password1;
        this.mPassword2 = password2;
        // These three become empty strings rather than null, while package name and push token
        // stay null and the Amazon id keeps its "" default.
        this.mPlatform = "";
        this.mTokenSubscription = "";
        this.mSubscriptionId = "";
    }

    /**
     * Copies only the keys present in the Bundle, so each absent key leaves its field at its
     * default, and a key present with a null value sets the field to null. For example, a Bundle
     * holding only BUNDLE_USERNAME yields a user whose Amazon id is still "" and whose other
     * fields are null.
     */
    public User(Bundle data) {
        if (data.containsKey(BUNDLE_USERNAME)) {
            this.mUsername = data.getString(BUNDLE_USERNAME);
        }
        if (data.containsKey(BUNDLE_PASSWORD1)) {
            this.mPassword1 = data.getString(BUNDLE_PASSWORD1);
        }
        if (data.containsKey(BUNDLE_PASSWORD2)) {
            this.mPassword2 = data.getString(BUNDLE_PASSWORD2);
        }
        if (data.containsKey(BUNDLE_PLATFORM)) {
            this.mPlatform = data.getString(BUNDLE_PLATFORM);
        }
        if (data.containsKey(BUNDLE_TOKEN_SUBS)) {
            this.mTokenSubscription = data.getString(BUNDLE_TOKEN_SUBS);
        }
        if (data.containsKey(BUNDLE_SUBSCRIPTION_ID)) {
            this.mSubscriptionId = data.getString(BUNDLE_SUBSCRIPTION_ID);
        }
        if (data.containsKey(BUNDLE_AMAZON_USER_ID)) {
            this.mAmazonUserId = data.getString(BUNDLE_AMAZON_USER_ID);
        }
        if (data.containsKey(BUNDLE_PACKAGE_NAME)) {
            this.mPackageName = data.getString(BUNDLE_PACKAGE_NAME);
        }
        if (data.containsKey(BUNDLE_PUSH_TOKEN)) {
            this.mPushToken = data.getString(BUNDLE_PUSH_TOKEN);
        }
    }

    public String getAmazonUserId() {
        return mAmazonUserId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPassword1() {
        return mPassword1;
    }

    public String getPassword2() {
        return mPassword2;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public String getPushToken() {
        return mPushToken;
    }

    /**
     * Returns the value Gson writes as "subscription_id".
     */
    public String getSubsId() {
        return mSubscriptionId;
    }

    /**
     * Returns mTokenSubscription, which Gson writes under "user_id_in_shop".
     */
    public String getToken() {
        return mTokenSubscription;
    }

    public String getUsername() {
        return mUsername;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field: the three credential strings, then the session
     * through its class loader, then platform, shop id, subscription id, package name, Amazon id
     * and push token.
     */
    public User(Parcel in) {
        mUsername = in.readString();
        mPassword1 = in.readString();
        mPassword2 = in.readString();
        mAmplitudeSession = in.readParcelable(AmplitudeSession.class.getClassLoader());
        mPlatform = in.readString();
        mTokenSubscription = in.readString();
        mSubscriptionId = in.readString();
        mPackageName = in.readString();
        mAmazonUserId = in.readString();
        mPushToken = in.readString();
    }
}
