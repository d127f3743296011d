/*
 * Chooses the subfolder of the extracted archive for this device. It returns x86 when the first
 * supported ABI contains "x86" (x86_64 included) and ARM otherwise. Either one uses "pie" from API
 * 21 and "nopie" below that.
 */
package com.server.auditor.ssh.client.utils.binaries;

import android.os.Build;

public enum CpuArch {
    ARM {
        @Override public String binarySubdir() {
            return String.format("/arm/%s/", supportsPie()? "pie" : "nopie");
        }
    },

    x86 {
        @Override public String binarySubdir() {
            return String.format("/x86/%s/", supportsPie()? "pie" : "nopie");
        }
    };

    public abstract String binarySubdir();

    public static CpuArch detect() {
        if (Build.SUPPORTED_ABIS[0].contains("x86"))
            return x86;

        return ARM;
    }

    private static boolean supportsPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
