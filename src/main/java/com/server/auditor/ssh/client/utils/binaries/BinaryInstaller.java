/*
 * Unpacks a zipped executable, bundled as a raw resource, into a "bin" folder under the app's
 * files directory and marks it executable. installBash decides whether to install by comparing a
 * version stored in preferences and checking that the file exists. installBinary then copies the
 * resource out and unzips it. It moves the build matching the detected CPU architecture and PIE
 * support up to the bin folder, deletes the leftovers and runs chmod. The static prefs field is
 * assigned in installBash and read by isOutdated and saveVersion, so those two work only after
 * installBash has run.
 */
package com.server.auditor.ssh.client.utils.binaries;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.app.TermiusStorage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BinaryInstaller {
    /**
     * Preferences that hold the installed binary versions; null until installBash assigns it.
     */
    private static AppPreferences prefs;
    /**
     * Returns true only when chmod succeeds at the end. A failed directory creation, copy, unzip
     * or chmod returns false at once.
     */
    private static boolean installBinary(Context context, String binaryArchiveName, String binaryPathNoVersion,
                                         String binName, int resourceID)
    {
        File targetDir = new File(context.getFilesDir(), "bin");
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            Crashlytics.logException(new FileNotFoundException("Can't create dir for binaries"));
            return false;
        }
        InputStream inputStream = context.getResources().openRawResource(resourceID);
        FileOutputStream outputStream;
        try {
            // The resource is copied to a file first because unzip reads the archive from a path.
            outputStream = new FileOutputStream(targetDir + "/" + binaryArchiveName);
            copyStream(inputStream, outputStream);

            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }
        if (!unzip(targetDir.getAbsolutePath(), binaryArchiveName))
            return false;

        // After extraction the archive is no longer needed; deleteRecursively also works on a
        // plain file.
        deleteRecursively(targetDir + "/" + binaryArchiveName);

        CpuArch arch = CpuArch.detect();
        String subDir = arch.binarySubdir();
        // Example: on an ARM device at API 21 or later, with files directory F, this copies
        // F/bin/bash/arm/pie/bash_bin to F/bin/bash_bin. moveFile only logs its errors and returns
        // nothing, so a failed move is not detected here.
        moveFile(targetDir.getAbsolutePath() + binaryPathNoVersion + subDir, binName, targetDir.getAbsolutePath() + "/");
        // Removes the whole extracted tree, including the builds for other architectures.
        deleteRecursively(targetDir.getAbsolutePath()+ binaryPathNoVersion);
        String fullPath = new File(targetDir + "/" + binName).getAbsolutePath();
        boolean executed = makeExecutable(fullPath);
        if (!executed) {
            return false;
        }
        return true;
    }

    /**
     * Installs when the stored version is below 1 (a missing key reads as 0) or the binary file is
     * absent. The version is saved only after a successful install, so a failed attempt is retried
     * on the next call.
     */
    public static void installBash(Context context) {
        prefs = TermiusStorage.getInstance().getPreferences();
        if (isOutdated("com.server.auditor.ssh.client.BASH_BIN_VERSION_KEY", 1) ||
                !isBinaryInstalled(context, "bash_bin"))
        {
            if (installBinary(context, "bash.zip", "/bash",
                    "bash_bin", R.raw.bash))
                saveVersion("com.server.auditor.ssh.client.BASH_BIN_VERSION_KEY", 1);
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. The returned
     * value reflects only the deletion of the top-level entry.
     */
    private static boolean deleteRecursively(String filename) {
        File f = new File(filename);
        if(f.isDirectory()) {
            String children[] = f.list();
            for (int i=0; i < children.length; i++) {
                deleteRecursively(new File(f, children[i]).getAbsolutePath());
            }
        }
        return f.delete();
    }

    private static boolean isBinaryInstalled(Context context, String binaryName) {
        String path = getBinaryPath(context, binaryName);
        File binary = new File(path);
        return binary.exists();
    }

    private static void saveVersion(String key, int version) {
        prefs.edit().putInt(key, version).apply();
    }

    public static String getBinDirectory(Context context) {
        return new File(context.getFilesDir(), "bin").getAbsolutePath();
    }

    public static String getBinaryPath(Context context, String binaryName) {
        // Gives, for example, "<files>/bin/bash_bin", which is the same place installBinary writes
        // to.
        return String.format("%s/%s", getBinDirectory(context), binaryName);
    }

    /**
     * Writes each entry to targetDir joined with the entry name. Directory entries are created
     * with mkdirs. File entries are written straight to their named path, so the parent folder
     * must already exist from an earlier directory entry. Any IOException is logged and returns
     * false, possibly leaving part of the archive extracted.
     */
    private static boolean unzip(String targetDir, String archiveName)
    {
        try {
            String zipFile = targetDir + "/" + archiveName;

            FileInputStream inputStream = new FileInputStream(zipFile);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry zipEntry = null;
            byte[] buffer = new byte[1024];
            int readCount;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                String entryName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    new File(targetDir + "/" + entryName).mkdirs();
                    continue;
                }
                FileOutputStream outputStream = new FileOutputStream(targetDir + "/" + entryName);

                // read returns -1 at the end of the current entry, not of the whole archive, so
                // this copies exactly one file.
                while ((readCount = zipInputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readCount);
                }

                outputStream.close();
                zipInputStream.closeEntry();
            }

            zipInputStream.close();
        } catch(IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies in 1 KB chunks until end of stream. The caller closes both streams.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int n = 0;
        while (-1 != (n = inputStream.read(buffer))) {
            outputStream.write(buffer, 0, n);
        }
    }

    /**
     * Moves by copying, then deleting the source. Paths are joined by plain concatenation, so
     * inputPath and outputPath must end with a separator. Any exception is logged and swallowed.
     */
    private static void moveFile(String inputPath, String inputFile, String outputPath) {

        InputStream in;
        OutputStream out;
        try {
            File dir = new File (outputPath);
            if(!dir.exists()) {
                dir.mkdirs();
            }
            in = new FileInputStream(inputPath + inputFile);
            out = new FileOutputStream(outputPath + inputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

            // delete the original file
            new File(inputPath + inputFile).delete();
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Looks for chmod in /system/bin, then in /system/xbin, and returns false if neither exists.
     * Mode 755 gives the owner read, write and execute, and everyone else read and execute.
     */
    private static boolean makeExecutable(String binaryPath) {
        try {
            File chmod = new File("/system/bin/chmod");
            if (!chmod.exists())
            {
                chmod = new File("/system/xbin/chmod");

                if (!chmod.exists())
                    return false;
            }

            String chmodPath = chmod.getPath();

            Process process = Runtime.getRuntime().exec(chmodPath + " 755 " + binaryPath);

            int result = process.waitFor();

            // waitFor blocks the calling thread until chmod exits. An exit status of 0 counts as
            // success.
            return result <= 0;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * True when the stored number is lower than installedVersion. A missing key reads as 0, so a
     * first run is always outdated.
     */
    private static boolean isOutdated(String versionKey, int installedVersion)
    {
        int version = prefs.getInt(versionKey, 0);
        return version < installedVersion;
    }

    /**
     * Resolves the folder through the application instance, so no context argument is needed.
     */
    public static String getTerminfoDirectory() {
        return new File(TermiusApplication.getInstance().getFilesDir(), "terminfo").getAbsolutePath();
    }
}
