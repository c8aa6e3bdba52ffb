// Stand-in for the msdk core's FileUtils: the SDK's settings in SharedPreferences.
package com.syrotro.gcloud.msdk.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;

public class FileUtils {
    private static SharedPreferences prefs() {
        return MSDKPlatform.getContext().getSharedPreferences("msdk", Context.MODE_PRIVATE);
    }

    public static boolean getSharePreferenceBooleanByKey(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    /** commitNow writes before returning; otherwise the write goes on in the background. */
    public static void setSharePreference(String key, boolean value, boolean commitNow) {
        SharedPreferences.Editor editor = prefs().edit().putBoolean(key, value);
        if (commitNow) editor.commit(); else editor.apply();
    }
}
