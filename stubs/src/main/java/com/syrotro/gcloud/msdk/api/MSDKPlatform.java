// Stand-in for the msdk core's platform: keeps the host activity, the current one, the host's observer and the plug-ins' activity event handlers.
package com.syrotro.gcloud.msdk.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.core.interfaces.IActivityEventHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MSDKPlatform {
    public interface Observer {
        void onPluginRet(int observerId, MSDKRet ret, String seqId);
    }

    private static Context context;
    private static Activity activity;
    private static Activity activityCur;
    private static Observer observer;
    private static final List<IActivityEventHandler> handlers = new CopyOnWriteArrayList<>();

    public static void initialize(Activity act) {
        if (context != act.getApplicationContext()) {
            act.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity a, Bundle b) { }
                public void onActivityStarted(Activity a) { }
                public void onActivityResumed(Activity a) { activityCur = a; }
                public void onActivityPaused(Activity a) { }
                public void onActivityStopped(Activity a) { }
                public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                public void onActivityDestroyed(Activity a) {
                    if (a == activityCur) activityCur = null;
                    if (a != activity) return;
                    activity = null;
                    for (IActivityEventHandler h : handlers) h.onDestroy();
                }
            });
        }
        context = act.getApplicationContext();
        activity = activityCur = act;
    }

    public static Activity getActivity() { return activity; }

    public static Activity getActivityCur() { return activityCur; }

    public static Context getContext() { return context; }

    public static Observer getObserver() { return observer; }

    public static void setObserver(Observer o) { observer = o; }

    public static void addActivityEventHandler(IActivityEventHandler handler) { handlers.add(handler); }

    /** The host forwards its activity's onActivityResult here. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityEventHandler h : handlers) h.onActivityResult(requestCode, resultCode, data);
    }
}
