/*
 * Checks and requests WRITE_EXTERNAL_STORAGE under the runtime permission model of API 23 (M).
 * Below M the check reports the permission as granted and the request methods do nothing. Results
 * of a request arrive through the activity's or fragment's permission callback with the given
 * request code.
 */
package com.server.auditor.ssh.client.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class StoragePermissionUtils {

    public static boolean hasWriteExternalStoragePermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(23)
    public static void requestWriteExternalStoragePermission(AppCompatActivity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    @TargetApi(23)
    public static void requestWriteExternalStoragePermission(Fragment fragment, int requestCode) {
        // A fragment without a view is skipped, so no request is made and no result callback
        // follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fragment.getView() != null) {
            fragment.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }
}
