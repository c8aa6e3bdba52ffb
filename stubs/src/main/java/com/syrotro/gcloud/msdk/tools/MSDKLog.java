// Stand-in for the msdk core's MSDKLog: logcat under the tag MSDK.
package com.syrotro.gcloud.msdk.tools;

import android.util.Log;

public class MSDKLog {
    public static void d(String msg) { Log.d("MSDK", msg); }

    public static void e(String msg) { Log.e("MSDK", msg); }
}
