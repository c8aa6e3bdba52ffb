/*
 * Finds the activity the game runs in by reading ActivityThread's private activity records through
 * reflection. getActivity walks every record in the process and prefers one that is not paused.
 * field makes a declared field of a record readable.
 */
package com.tencent.wx.gamelive.util;

import android.app.Activity;

import com.tencent.mars.ilink.xlog.Log;

import java.lang.reflect.Field;
import java.util.Map;

public class GameEngineUtils {
    // Every engine type (WXGameLive.GMAE_ENGINE_TYPE_*) runs the game in an activity of this process:
    // the one not paused is returned, else any, else null.
    public static Activity getActivity(int engineType) {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            // mActivities maps activity tokens to records; each record's activity and paused
            // fields are read through field().
            Field activities = threadClass.getDeclaredField("mActivities");
            activities.setAccessible(true);
            Activity found = null;
            for (Object record : ((Map<?, ?>) activities.get(thread)).values()) {
                Activity activity = (Activity) field(record, "activity").get(record);
                // The first activity that is not paused is returned at once.
                if (activity != null && !field(record, "paused").getBoolean(record))
                    return activity;
                // The fallback is the first non-null activity in map order, because found is
                // overwritten for as long as it is still null.
                if (found == null)
                    found = activity;
            }
            return found;
        } catch (Exception e) {
            Log.e("WXGameLive", "getActivity failed: " + e);
            return null;
        }
    }

    /**
     * getDeclaredField searches only the record's own class and not its superclasses.
     */
    private static Field field(Object object, String name) throws NoSuchFieldException {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
