/*
 * Pairs a tag from the database with its server id and a fixed set name. The database constructor
 * copies only the title.
 */
package com.server.auditor.ssh.client.synchronization.api.models.tag;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagDBModel;

public class TagChangePasswordModel extends Tag {
    @Expose
    @SerializedName("set_name")
    private final String mSetName;

    @Expose
    @SerializedName("id")
    private int mIdOnServer;

    /**
     * The final set name must be assigned in every constructor, so this one sets it too, while the
     * label stays null and the id stays 0.
     */
    public TagChangePasswordModel() {
        super();
        mSetName = "tag_set";
    }

    public TagChangePasswordModel(TagDBModel tagDBModel, int idOnServer) {
        super(tagDBModel);
        mSetName = "tag_set";
        mIdOnServer = idOnServer;
    }
}
