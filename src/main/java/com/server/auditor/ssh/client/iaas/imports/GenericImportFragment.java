/*
 * Host chooser for imported cloud hosts; it only supplies the string resources for the one-host
 * and many-hosts import messages.
 */
package com.server.auditor.ssh.client.iaas.imports;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.base.chooser.HostChooserFragment;

public class GenericImportFragment<T> extends HostChooserFragment<T> {

    @Override
    protected int getSingularRes() {
        return R.string.do_imported_one_host;
    }

    @Override
    protected int getSelectedPluralRes() {
        return R.string.do_imported_many_hosts;
    }
}
