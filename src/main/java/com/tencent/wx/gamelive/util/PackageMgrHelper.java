/*
 * Reads an installed package's versionName through PackageManager; a package that is not
 * installed, or not visible to this app, throws NameNotFoundException, which gives null.
 */
package com.tencent.wx.gamelive.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageMgrHelper {
    // versionName of an installed package, null when it is not installed
    public static String getAppVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
