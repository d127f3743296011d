/*
 * Base sync model for a snippet: label and script are marked @Encrypted, while auto_close and
 * is_shared are plain. It is built from raw values, from a SnippetDBModel, or by deserialization
 * through the no-argument constructor. From the database model, title, expression and the
 * close-after-run default map onto label, script and auto_close.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.encryption.Encrypted;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.Shareable;

public abstract class Snippet implements Shareable {

    @Expose
    @Encrypted
    @SerializedName(value = "label")
    public String mLabel;

    @Expose
    @Encrypted
    @SerializedName(value = "script")
    public String mExpression;

    @Expose
    @SerializedName(value = "auto_close")
    public Boolean mAutoClose;

    @Expose
    @SerializedName(value = "is_shared")
    private Boolean isShared;

    public Snippet() {
    }

    /**
     * isShared is a primitive boolean here, so subclasses passing a Boolean must pass a non-null
     * value or unboxing throws NullPointerException.
     */
    public Snippet(String label, String expression, Boolean autoClose, boolean isShared) {
        mLabel = label;
        mExpression = expression;
        mAutoClose = autoClose;
        this.isShared = isShared;
    }

    public Snippet(SnippetDBModel snippet) {
        mLabel = snippet.getTitle();
        mExpression = snippet.getExpression();
        mAutoClose = snippet.getCloseAfterRunDefault();
        isShared = snippet.isShared();
    }

    /**
     * The getters return boxed values, so after deserialization a field missing from the JSON
     * comes back null.
     */
    public Boolean getAutoClose() {
        return mAutoClose;
    }

    public String getExpression() {
        return mExpression;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public Boolean getShared() {
        return isShared;
    }
}
