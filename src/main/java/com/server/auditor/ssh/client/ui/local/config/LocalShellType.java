/*
 * Shell choices for a local terminal, in spinner order; each returns its default path through the
 * application context, with BASH pointing at the installed bash binary.
 */
package com.server.auditor.ssh.client.ui.local.config;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.utils.binaries.BinaryInstaller;

enum LocalShellType {

    SH {
        @Override
        public String getPath() {
            return TermiusApplication.getTermiusAppContext().getString(R.string.path_local_sh_hint);
        }
    },
    BASH {
        @Override
        public String getPath() {
            return BinaryInstaller.getBinaryPath(TermiusApplication.getTermiusAppContext(), "bash_bin");
        }
    },
    CUSTOM {
        @Override
        public String getPath() {
            return TermiusApplication.getTermiusAppContext().getString(R.string.path_local_hint);
        }
    };

    public abstract String getPath();

    public static LocalShellType fromIndex(int index) {
        // The index must lie in 0..2; any other value throws ArrayIndexOutOfBoundsException, and
        // values() returns a new array on each call.
        return values()[index];
    }
}
