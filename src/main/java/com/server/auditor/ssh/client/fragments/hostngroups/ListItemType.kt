package com.server.auditor.ssh.client.fragments.hostngroups

/**
 * The adapter view types of the rows of a hosts and groups list; header rows use -1.
 */
class ListItemType {

    companion object {
        /**
         * These must stay distinct from each other and from the header rows' -1.
         */
        val groupViewType = 0
        val hostViewType = 1
    }
}
