/*
 * A synchronized static guard around a single registration: the flag is set only after
 * addActivityEventHandler returns, so if that call throws, a later call tries again; seqID only
 * tags the log line.
 */
package com.syrotro.gcloud.msdk.common;

import com.syrotro.gcloud.msdk.FacebookLifeCycleObserver;
import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.tools.MSDKLog;

public class FacebookUtil {
    private static boolean initialized = false;

    /** Registers the Facebook lifecycle observer with the core once, so dialog results come back. */
    public static synchronized void initialize(String seqID) {
        if (initialized) {
            return;
        }
        MSDKPlatform.addActivityEventHandler(new FacebookLifeCycleObserver());
        initialized = true;
        MSDKLog.d("[ " + seqID + " ] FacebookUtil initialized");
    }
}
