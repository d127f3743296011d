/*
 * Holds the telnet settings of a host or group: the remote port, identity and terminal settings
 * from ConnectionRemoteProperties, plus a cursor-blink flag. Objects come from explicit values or
 * from a Parcel, and toDBModel turns them into a TelnetRemoteConfigDBModel row. Group settings are
 * looked up through TelnetHostConfigMerger, and telnet's default port is 23.
 */
package com.server.auditor.ssh.client.models.properties;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.utils.hostconfig.TelnetHostConfigMerger;

/**
 * The telnet settings of a host or group.
 */
public class TelnetProperties extends ConnectionRemoteProperties {

    public static final Parcelable.Creator<TelnetProperties> CREATOR = new Parcelable.Creator<TelnetProperties>() {
        @Override
        public TelnetProperties createFromParcel(Parcel in) {
            return new TelnetProperties(in);
        }

        @Override
        public TelnetProperties[] newArray(int size) {
            return new TelnetProperties[size];
        }
    };

    private Boolean mCursorBlink;

    public TelnetProperties() {
    }

    public TelnetProperties(Long dbId, String colorScheme, Integer fontSize, String charset, Integer port, Identity identity) {
        // Telnet takes no startup snippet here, so null is passed in that slot.
        super(dbId, colorScheme, fontSize, charset, null, port, identity);
    }

    protected TelnetProperties(Parcel in) {
        super(in);
        // Read after the parent's fields, matching the order in writeToParcel; writeValue keeps a
        // null flag as null.
        mCursorBlink = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mCursorBlink);
    }

    @Override
    protected int getDefaultPort() {
        // Overrides the base class's default port with 23, the standard telnet port.
        return 23;
    }

    @Override
    protected ConnectionProperties collectGroupProperties(long groupId) {
        return TelnetHostConfigMerger.collectTelnetProperties(groupId);
    }

    /**
     * The config row for these settings; the identity is linked by the id it already carries.
     */
    public TelnetRemoteConfigDBModel toDBModel() {
        TelnetRemoteConfigDBModel model = new TelnetRemoteConfigDBModel();
        model.setPort(mPort);
        model.setColorScheme(mColorScheme);
        model.setFontSize(mFontSize);
        model.setCharset(mCharset);
        model.setIsCursorBlink(mCursorBlink);
        // The identity is linked only when it is stored (id above zero); otherwise the row's
        // identity id is left unset.
        if (mIdentity != null && mIdentity.getId() > 0) {
            model.setIdentityId(mIdentity.getId());
        }
        return model;
    }

    public Boolean isCursorBlink() {
        return mCursorBlink;
    }
}
