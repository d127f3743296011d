/*
 * Feedback payload made of a reason, a notify flag and free text, which Gson writes under
 * "reason", "notify" and "feedback".
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TrialFeedback {

    @Expose
    @SerializedName("reason")
    private Reasons mReason;

    @Expose
    @SerializedName("notify")
    private Boolean mNotify;

    @Expose
    @SerializedName("feedback")
    private String mFeedback;

    public TrialFeedback(Reasons reason, boolean notify, String feedback) {
        mReason = reason;
        // Autoboxed from the primitive argument, so it is never null here.
        mNotify = notify;
        mFeedback = feedback;
    }

    public enum Reasons {
        not_enough, expensive, payment_model, subscribe_later, other;

        /**
         * Returns the constant's exact lower-case name; for example, payment_model gives
         * "payment_model".
         */
        @Override
        public String toString() {
            return name();
        }
    }
}
