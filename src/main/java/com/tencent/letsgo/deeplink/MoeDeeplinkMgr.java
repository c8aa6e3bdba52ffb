/*
 * Passes the data URI of the launch intent and of each later intent to native code as a string. An
 * intent with a null or empty URI is only logged.
 */
package com.tencent.letsgo.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class MoeDeeplinkMgr
{
    private static final String TAG="MoeDeeplinkMgr";

    public static void onCreate(Intent intent) {
        processUrlData(intent);
    }

    public static void onNewIntent(Intent intent) {
        processUrlData(intent);
    }

    /**
     * The intent itself must be non-null, because only its data URI is checked.
     */
    private static void processUrlData(Intent intent) {
        Uri data = intent.getData();
        if (data == null || TextUtils.isEmpty(data.toString())) {
            Log.i(TAG, "processUrlData uri is null or empty");
            return;
        }
        nativeProcessDeeplink(data.toString());
    }

    public static native void nativeProcessDeeplink(String deeplink);
}
