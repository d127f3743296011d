/*
 * Gson-mapped model for an autocomplete dictionary entry: a command with an integer rating, plus
 * an id and update time that both start as null and are filled from JSON or by the setters.
 */
package com.server.auditor.ssh.client.synchronization.api.models.autocomplete;

import com.google.gson.annotations.SerializedName;

public class DictionaryItem {
    @SerializedName("command")
    private String mCommand;

    @SerializedName("rating")
    private int mRating;

    /**
     * A boxed type, so an id that is absent from the JSON or never set stays null rather than 0;
     * mUpdatedAt works the same way.
     */
    @SerializedName("id")
    private Integer mId = null;

    @SerializedName("updated_at")
    private Long mUpdatedAt = null;

    public String getCommand() {
        return mCommand;
    }

    public Integer getId() {
        return mId;
    }

    public int getRating() {
        return mRating;
    }

    public Long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setCommand(String command) {
        this.mCommand = command;
    }

    public void setId(Integer id) {
        this.mId = id;
    }

    public void setRating(int rating) {
        this.mRating = rating;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.mUpdatedAt = updatedAt;
    }
}
