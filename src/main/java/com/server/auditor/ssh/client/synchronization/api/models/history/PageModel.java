package com.server.auditor.ssh.client.synchronization.api.models.history;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Paging of one history page: its size, where it starts, how many items there are in all and the
 * address of the next page (null on the last page).
 */
public class PageModel {

    @Expose
    @SerializedName("limit")
    private int mLimit;

    @Expose
    @SerializedName("offset")
    private int mOffset;

    /**
     * The count of all items, not of this page. Example: limit 50, offset 100 and total 130 make
     * this the last page, with 30 items.
     */
    @Expose
    @SerializedName("total_count")
    private int mTotalCount;

    /**
     * Null on the last page, which ends paging.
     */
    @Expose
    @SerializedName("next")
    private String mNext;

    public int getLimit() {
        return mLimit;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public String getNext() {
        return mNext;
    }
}
