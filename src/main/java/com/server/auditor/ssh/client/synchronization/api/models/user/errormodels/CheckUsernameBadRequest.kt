/*
 * Holds the error messages parsed from a JSON "username" field and lets the model travel through
 * Android Parcels as a single string list.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CheckUsernameBadRequest(
    @SerializedName("username") val mEmailErrors: List<String>
): Parcelable {
    /**
     * Returns the first message, or null when the list is empty, so callers get at most one error
     * to show.
     */
    val usernameError: String? get() = mEmailErrors.takeIf { it.isNotEmpty() }?.get(0)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(mEmailErrors)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @Suppress("UNUSED")
        @JvmField
        val CREATOR = object: Parcelable.Creator<CheckUsernameBadRequest> {
            override fun createFromParcel(source: Parcel): CheckUsernameBadRequest {
                // A null list read from the parcel becomes an empty list rather than null.
                return CheckUsernameBadRequest(source.createStringArrayList().orEmpty())
            }

            override fun newArray(size: Int): Array<CheckUsernameBadRequest?> {
                return arrayOfNulls(size)
            }

        }
    }
}
