// Stand-in for the msdk core's MSDKDeviceInfo: whether an app is installed, through PackageManager.
package com.syrotro.gcloud.msdk.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class MSDKDeviceInfo {
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
