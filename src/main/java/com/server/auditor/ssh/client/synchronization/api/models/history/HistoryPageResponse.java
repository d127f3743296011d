/*
 * Holds one page of history, with the entries under "objects" and paging details under "meta" as a
 * PageModel; each field stays null when its key is missing.
 */
package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HistoryPageResponse {
    @SerializedName("objects")
    private List<HistoryRemote> mObjects;

    @SerializedName("meta")
    private PageModel mPageModel;

    public List<HistoryRemote> getObjects() {
        return mObjects;
    }

    public PageModel getPageModel() {
        return mPageModel;
    }


}
