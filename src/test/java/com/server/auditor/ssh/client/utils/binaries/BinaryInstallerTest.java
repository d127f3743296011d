package com.server.auditor.ssh.client.utils.binaries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local shell's bash is unpacked from the packaged archive: only this CPU's binary stays, under files/bin. */
@RunWith(RobolectricTestRunner.class)
public class BinaryInstallerTest {

    @Test
    public void installingBashLeavesOnlyTheBinaryForThisCpu() {
        Context context = RuntimeEnvironment.getApplication();
        // The archive holds a binary for each CPU; the others must not be left behind.
        BinaryInstaller.installBash(context);

        assertTrue(new File(BinaryInstaller.getBinaryPath(context, "bash_bin")).isFile());
        // Exactly one entry in files/bin, so a stray binary or leftover file also fails the test.
        assertArrayEquals(new String[]{"bash_bin"}, new File(BinaryInstaller.getBinDirectory(context)).list());
    }
}
