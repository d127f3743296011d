/*
 * Carries an analytics session id, a device id and an optional user id, sent as JSON and passed
 * between Android components as a Parcelable. writeToParcel and CREATOR must keep the same order,
 * a long then two strings, or fields are read into the wrong slots.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The analytics session a registration or purchase came from, sent along so the server can tie
 * them together.
 */
data class AmplitudeSession(@SerializedName("session_id") val sessionId: Long,
                            @SerializedName("device_id") val deviceId: String,
                            @SerializedName("user_id") val userId: String?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(sessionId)
        parcel.writeString(deviceId)
        parcel.writeString(userId)
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android looks up by that name.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<AmplitudeSession> {
            // A null device id read back becomes an empty string to fit the non-null type; a null
            // user id stays null.
            override fun createFromParcel(source: Parcel): AmplitudeSession =
                    AmplitudeSession(source.readLong(), source.readString().orEmpty(), source.readString())

            override fun newArray(size: Int): Array<AmplitudeSession?> = arrayOfNulls(size)
        }
    }
}
