/*
 * Moves three terminal settings between local preferences, a JSON payload and Parcels: color
 * scheme, identity-sync flag and SSH agent forwarding. The Context constructor snapshots the
 * current values and converts the local color scheme name to its API form; apply converts back and
 * writes all three into preferences. A Parcel holds the color scheme string followed by a
 * two-element boolean array.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusStorage;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.VariablesConverter;

import app.settings.AttributeFactory;

public class SASettings implements Parcelable {

    public static final Creator<SASettings> CREATOR = new Creator<SASettings>() {
        @Override
        public SASettings createFromParcel(Parcel in) {
            return new SASettings(in);
        }

        @Override
        public SASettings[] newArray(int size) {
            return new SASettings[size];
        }
    };

    @SerializedName(value = "color_scheme")
    @Expose
    private  String mColorScheme;

    @SerializedName(value = "synchronize_key")
    @Expose
    private boolean mSynchronizeKey;

    @SerializedName(value = "agent_forwarding")
    @Expose
    private boolean mAgentForwarding;


    public SASettings(Context context){
        SharedPreferences preferences = TermiusStorage.getInstance().getPreferences();
        // Falls back to AttributeFactory's default scheme when none is stored, then converts it to
        // the API name.
        mColorScheme = VariablesConverter.deconvertToAPIColorScheme(preferences.getString("color_scheme_settings",
                AttributeFactory.getDefaultColorScheme()));
        // The sync flag comes from SyncServiceHelper, while apply stores it under the
        // settings_key_sync_identities resource key.
        mSynchronizeKey = SyncServiceHelper.isIdentitySynced();
        mAgentForwarding = preferences.getBoolean("use_ssh_agent_forwarding", false);
    }

    /**
     * Leaves the color scheme null and both flags false until Gson fills them.
     */
    public SASettings() {
        super();
    }

    public SASettings(Parcel in) {
        mColorScheme = in.readString();
        // Index 0 is the sync flag and index 1 is agent forwarding, matching writeToParcel; the
        // length must stay 2.
        boolean[] arr = new boolean[2];
        in.readBooleanArray(arr);
        mSynchronizeKey = arr[0];
        mAgentForwarding = arr[1];
    }

    public void apply(Context context) {
        // Editor.apply queues the disk write, so this returns before the preferences are
        // persisted.
        TermiusStorage.getInstance().getPreferences().edit()
                .putString("color_scheme_settings", VariablesConverter.convertFromApiColorScheme(getColorScheme()))
                .putBoolean(context.getString(R.string.settings_key_sync_identities), mSynchronizeKey)
                .putBoolean("use_ssh_agent_forwarding", mAgentForwarding)
                .apply();
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mColorScheme);
        dest.writeBooleanArray(new boolean[]{mSynchronizeKey, mAgentForwarding});
    }
}
