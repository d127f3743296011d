/*
 * Receives a full rule record from the server, adding a host reference, server and local ids,
 * creation and update times, and a label to the base fields. None of these fields has a setter or
 * constructor here, so they are filled by Gson. The getters expose them, and getId serves
 * CryptoErrorInterface.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.DecryptionFallbackMode;
import com.server.auditor.ssh.client.encryption.EncryptedWithFallback;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoErrorInterface;
import com.server.auditor.ssh.client.synchronization.api.submodels.WithRecourseId;

public class RuleFullData extends RuleWithoutForeign implements CryptoErrorInterface {

    /**
     * Read as a WithRecourseId object, not as the number-or-string form that RuleBulk sends.
     */
    @Expose
    @SerializedName("host")
    private WithRecourseId mHostId;
    /**
     * A primitive int, so it reads 0 when the JSON has no id.
     */
    @Expose
    @SerializedName("id")
    private int mId;
    /**
     * A Long, so it stays null for records that arrive without a local id.
     */
    @Expose
    @SerializedName("local_id")
    private Long mLocalId;
    @Expose
    @SerializedName("created_at")
    private String mCreatedAt;
    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;
    @SerializedName("label")
    @EncryptedWithFallback(decryptionFallback = DecryptionFallbackMode.UNCHANGED)
    public String mLabel;

    public String getCreatedAt() {
        return this.mCreatedAt;
    }

    public WithRecourseId getHostId() {
        return this.mHostId;
    }

    @Override
    public int getId() {
        return this.mId;
    }

    public Long getLocalId() {
        return this.mLocalId;
    }

    public String getUpdatedAt() {
        return this.mUpdatedAt;
    }

    public String getLabel() {
        return this.mLabel;
    }
}
