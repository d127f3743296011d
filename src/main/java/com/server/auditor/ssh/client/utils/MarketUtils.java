package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class MarketUtils {

    /**
     * If the package lookup fails, the id is left empty and the URL ends with "id=".
     */
    public static String getMarketUrl(Context context) {
        String appPackageName = "";
        try {
            appPackageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            // Not event will happen
        }
        return "market://details?id=" + appPackageName;
    }
}
