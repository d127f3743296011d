/*
 * Static helpers for the app's connection screens: a connectivity check, soft keyboard toggling,
 * the installed version name, and formatting a user, host and port as a short "user@host[:port]"
 * label, either from separate values or from a URI.
 */
package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import java.net.URI;

public class ConnectionUtils {

    /**
     * Returns false when there is no active network, as well as when the active network is not
     * connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * toggleSoftInput flips the keyboard's state instead of forcing it open, so calling this while
     * the keyboard is already shown hides it. The null check covers a context that returns no
     * input method service.
     */
    public static void showKeyboard(Context context) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(0, 0);
        }
    }

    public static void hideKeyboard(Context context) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }
    }

    /**
     * Falls back to the empty string when the package manager cannot find this package.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return versionName;
    }

    /**
     * A port of null, 0 or 22 counts as the default and is left out. For example ("h", "u", 2222)
     * gives "u@h:2222" and ("h", "u", 22) gives "u@h". If the user name is empty only the host is
     * returned, whatever the port.
     */
    public static String formatUserHostPort(String host, String userName, Integer port) {
        String formattedUserHost;

        if (port == null || port == 22 || port == 0) {
            formattedUserHost = TextUtils.isEmpty(userName) ? host : String.format("%s@%s", userName, host);
        } else {
            formattedUserHost = TextUtils.isEmpty(userName) ? host : String.format("%s@%s:%d", userName, host, port);
        }

        return formattedUserHost;
    }

    /**
     * URI.getPort returns -1 when the URI has no port, which is turned into null so that
     * formatUserHostPort treats it as the default and omits it.
     */
    public static String formatUriHost(URI connectionBean) {
        return formatUserHostPort(
                connectionBean.getHost(),
                connectionBean.getUserInfo(),
                connectionBean.getPort() == -1 ? null : connectionBean.getPort()
        );
    }


    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * A null password stays null rather than becoming an empty mask.
     */
    public static String maskPassword(String password) {
        if (password == null)
            return null;
        return password.replaceAll(".?", "\u2022");
    }
}
