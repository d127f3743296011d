/*
 * Holds one purchasing time that Gson reads from the "purchasingTime" JSON key, and that Android
 * can pass between components as a Parcel.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class EventProperties(
        @SerializedName("purchasingTime")
        val purchasingTime: Int
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(purchasingTime)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EventProperties> = object : Parcelable.Creator<EventProperties> {
            // Reads back the single int that writeToParcel writes, so the two must stay in step.
            override fun createFromParcel(source: Parcel): EventProperties = EventProperties(source.readInt())
            override fun newArray(size: Int): Array<EventProperties?> = arrayOfNulls(size)
        }
    }
}
