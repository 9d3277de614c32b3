/*
 * Reads the running app's version name from the package manager; HttpPostRunnable sends it with
 * every request.
 */
package com.fendario.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class RequestUtil {

    /**
     * 当前应用的版本名；取不到时返回 ""。
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package details, only the basic info.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
