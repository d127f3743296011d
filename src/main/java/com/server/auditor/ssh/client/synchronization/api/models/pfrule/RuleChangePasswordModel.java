/*
 * Packages a stored rule for re-upload together with its server id under "id" and the constant set
 * name "pfrule_set". The two-argument constructor copies the rule fields and the label from the
 * database model.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.DecryptionFallbackMode;
import com.server.auditor.ssh.client.encryption.EncryptedWithFallback;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

public class RuleChangePasswordModel extends RuleWithoutForeign {

    @Expose
    @SerializedName("set_name")
    private final String mSetName;
    @Expose
    @SerializedName("id")
    private long mIdOnServer;
    @SerializedName("label")
    @EncryptedWithFallback(decryptionFallback = DecryptionFallbackMode.UNCHANGED)
    public String mLabel;

    /**
     * Sets only the set name, which leaves the id at 0 and the rule fields and label null.
     */
    public RuleChangePasswordModel() {
        this.mSetName = "pfrule_set";
    }

    public RuleChangePasswordModel(RuleDBModel ruleDBModel, long idOnServer) {
        super(ruleDBModel);
        this.mSetName = "pfrule_set";
        this.mIdOnServer = idOnServer;
        this.mLabel = ruleDBModel.getLabel();
    }
}
