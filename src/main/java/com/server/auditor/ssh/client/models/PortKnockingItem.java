/*
 * Holds a port-knocking entry as a snippet (title, expression and database id) that can be tied to
 * one host through a nullable host id. It is built from its database model or restored from a
 * Parcel, where the host id follows the snippet fields.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

public class PortKnockingItem extends SnippetItem {

    private Long mHostId;

    public PortKnockingItem(String title, String expression, long idInDatabase) {
        // Host id stays null here, so the item counts as unattached until setHostId is called.
        super(title, expression, idInDatabase);
    }

    protected PortKnockingItem(Parcel in) {
        super(in);
        // readValue and writeValue keep a null host id, so an unattached item stays unattached
        // after parceling.
        mHostId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public Long getHostId() {
        return mHostId;
    }

    public boolean isAttachedToHost() {
        return mHostId != null;
    }

    public void setHostId(Long hostId) {
        mHostId = hostId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mHostId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PortKnockingItem(PortKnockingDBModel model) {
        this(model.getTitle(), model.getExpression(), model.getIdInDatabase());
        mHostId = model.getHostId();
        // Copied separately because the three-argument constructor does not take the shared flag.
        isShared = model.isShared();
    }

    public static final Parcelable.Creator<PortKnockingItem> CREATOR = new Parcelable.Creator<PortKnockingItem>() {
        @Override
        public PortKnockingItem createFromParcel(Parcel in) {
            return new PortKnockingItem(in);
        }

        @Override
        public PortKnockingItem[] newArray(int size) {
            return new PortKnockingItem[size];
        }
    };
}
