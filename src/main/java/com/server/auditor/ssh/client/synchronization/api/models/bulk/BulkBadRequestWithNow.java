package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Class that should be used for errors with now object
 * */

public class BulkBadRequestWithNow {

    @Expose
    @SerializedName("now")
    public String mNow;
}
