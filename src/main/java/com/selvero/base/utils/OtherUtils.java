/*
 * Reads the app's own package details from the PackageManager: a package/version string for
 * requests, and single values from the manifest's application meta-data.
 */
package com.selvero.base.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's identity as the package manager knows it.
 */
public class OtherUtils {

    /**
     * 包名/版本名
     */
    public static String getUserAgent(Context context) {
        // Starts empty so that a failed lookup still returns a string; the result then ends in a
        // bare slash after the package name.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("getUserAgent", e);
        }
        return context.getPackageName() + "/" + version;
    }

    /**
     * The application's manifest meta-data string, or null.
     */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // metaData is null when the application declares none, hence the guard.
            // Bundle.getString also returns null for a missing key or a non-string value.
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
