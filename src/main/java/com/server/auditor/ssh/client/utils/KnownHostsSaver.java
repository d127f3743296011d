/*
 * Adds a known-host record to the database only when an equal record is not already stored.
 */
package com.server.auditor.ssh.client.utils;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.KnownHostsDBAdapter;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class KnownHostsSaver {
    private static final byte[] SPACE = new byte[]{' '};
    private static final byte[] NEW_LINE;
    static {
        byte[] line = null;
        try {
             line = "\n".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Crashlytics.logException(e);
        }
        NEW_LINE = line;
    }

    /**
     * Duplicate detection depends on KnownHostsDBModel.equals and reads the whole table on every
     * call.
     */
    public static void addKnownHostIfAbsent(KnownHostsDBModel beanItem) {
        KnownHostsDBAdapter knownHostsDBAdapter = AdapterRegistry.getInstance().getKnownHostsDBAdapter();
        List<KnownHostsDBModel> knownHostsDBModelList = knownHostsDBAdapter.getAllItems();

        if (!knownHostsDBModelList.contains(beanItem)) {
            knownHostsDBAdapter.add(beanItem);
        }
    }
}
