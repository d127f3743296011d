/*
 * Carries a required version string and an array of error messages; equality and hashing are
 * written by hand so the array is compared by content, because a data class compares arrays by
 * reference.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user.errormodels

data class MinimalVersionErrorModel(
        val required: String,
        val error: Array<String>
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as MinimalVersionErrorModel

        if (required != other.required) return false
        if (!error.contentEquals(other.error)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = required.hashCode()
        result = 31 * result + error.contentHashCode()
        return result
    }

    override fun toString(): String {
        // Example: error ["Too old"] and required "5.0" give "Too old Required version: 5.0".
        return "${error[0]} Required version: $required"
    }
}
