/*
 * Holds an error response from a bulk request, mapped by Gson from the "error" and "object" keys,
 * and carries it between Android components as a Parcelable. The getters forward to the nested
 * ProblematicObject and fall back to null ids or an empty type when that object is null. Parceling
 * writes the message and then the nested object, and the Parcel constructor reads them back in
 * that same order.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 *
 * Object representing Error Response in json format
 */
public class BulkBadRequest implements Parcelable {

    @Expose
    @SerializedName("error")
    private String mErrorMessage;

    @Expose
    @SerializedName("object")
    private ProblematicObject mProblematicObject;


    /**
     * Starts with an empty nested object, but Gson can still replace it, including with null, so
     * each getter checks for null.
     */
    public BulkBadRequest(){
        mProblematicObject = new ProblematicObject();
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public Long getLocalId(){
        return mProblematicObject != null ? mProblematicObject.getLocalId() : null;
    }

    public String getObjectType(){
        return mProblematicObject != null ? mProblematicObject.getObjectType() : "";
    }

    public Long getRemoteId(){
        return mProblematicObject != null ? mProblematicObject.getmRemoteId() : null;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mErrorMessage);
        // Never writes null, so reading always yields a ProblematicObject; readValue needs the
        // class loader to rebuild this Parcelable entry.
        parcel.writeValue(mProblematicObject != null ? mProblematicObject : new ProblematicObject());
    }

    public BulkBadRequest(Parcel parcel) {
        mErrorMessage = parcel.readString();
        // Must read in the same order writeToParcel wrote: the message first, then the nested
        // object.
        mProblematicObject = (ProblematicObject)parcel.readValue(ProblematicObject.class.getClassLoader());
    }

    public static final Creator<BulkBadRequest> CREATOR = new Creator<BulkBadRequest>() {
        @Override
        public BulkBadRequest createFromParcel(Parcel parcel) {
            return new BulkBadRequest(parcel);
        }

        @Override
        public BulkBadRequest[] newArray(int i) {
            return new BulkBadRequest[i];
        }
    };

    static class ProblematicObject implements Parcelable {

        @Expose
        @SerializedName("id")
        private Long mRemoteId;

        @Expose
        @SerializedName("local_id")
        private Long mLocalId;

        @Expose
        @SerializedName("object_set")
        private String mObjectType;

        public ProblematicObject(){}

        public Long getLocalId() {
            return mLocalId;
        }

        public String getObjectType() {
            return mObjectType;
        }

        public Long getmRemoteId() {
            return mRemoteId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // A null or empty type is written as "", so it is read back as "" rather than null.
            parcel.writeString(TextUtils.isEmpty(mObjectType) ? "" : mObjectType);
            // Parcel longs cannot hold null, so a null id is written as -1.
            parcel.writeLong(mLocalId == null ? -1L : mLocalId);
            parcel.writeLong(mRemoteId == null ? -1L : mRemoteId);
        }

        public ProblematicObject (Parcel parcel){
            mObjectType = parcel.readString();
            // The -1 written for a null id is not turned back into null, so after a round trip
            // getLocalId returns -1.
            mLocalId = parcel.readLong();
            mRemoteId = parcel.readLong();
        }

        public static final Creator<ProblematicObject> CREATOR = new Creator<ProblematicObject>() {
            @Override
            public ProblematicObject createFromParcel(Parcel parcel) {
                return new ProblematicObject(parcel);
            }

            @Override
            public ProblematicObject[] newArray(int i) {
                return new ProblematicObject[i];
            }
        };
    }
}
