/*
 * Host chooser for imported AWS hosts that only supplies the string resources for its one-host and
 * many-hosts labels.
 */
package com.server.auditor.ssh.client.aws.buckets;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.base.chooser.HostChooserFragment;

public class AwsImportResultFragment extends HostChooserFragment {

    @Override
    protected int getSelectedPluralRes() {
        return R.string.aws_imported_many_hosts;
    }

    @Override
    protected int getSingularRes() {
        return R.string.aws_imported_one_host;
    }
}
