/*
 * Finds a running process whose process name equals the package name exactly, so a process with a
 * suffixed name does not count. isAppRunning only checks that such a process exists;
 * isAppForeground also requires foreground importance.
 */
package com.syrotro.gcloud.msdk.push;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppInfo {
    private static ActivityManager.RunningAppProcessInfo findProcess(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list is treated as no match.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (packageName.equals(process.processName)) {
                    return process;
                }
            }
        }
        return null;
    }

    public static boolean isAppRunning(Context context, String packageName) {
        return findProcess(context, packageName) != null;
    }

    public static boolean isAppForeground(Context context, String packageName) {
        ActivityManager.RunningAppProcessInfo process = findProcess(context, packageName);
        // Example: a running process with visible but not foreground importance gives false.
        return process != null && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
