/*
 * Adds and removes the hidden compute-internal-insets listener on a ViewTreeObserver through
 * reflection. The last listener added is kept in a static field, so removal needs only the
 * observer.
 */
package com.tencent.wx.gamelive.view;

import android.view.ViewTreeObserver;

import com.tencent.mars.ilink.xlog.Log;

// ViewTreeObserver's inset listeners are hidden API, reached by reflection.
public class ViewTreeObserverReflection {
    private static Object sListener;

    public static void addOnComputeInternalInsetsListener(ViewTreeObserver observer, Object listener) {
        // The listener is recorded only when the reflective add succeeded.
        if (invoke(observer, "addOnComputeInternalInsetsListener", listener))
            sListener = listener;
    }

    // Removes the listener added last.
    public static void removeOnComputeInternalInsetsListener(ViewTreeObserver observer) {
        // Does nothing when nothing was added. The field is cleared only after a successful
        // removal, so a failed removal can be tried again. Because the field is shared, adding to
        // observer A and then to B makes removal use B's listener.
        if (sListener != null && invoke(observer, "removeOnComputeInternalInsetsListener", sListener))
            sListener = null;
    }

    private static boolean invoke(ViewTreeObserver observer, String name, Object listener) {
        try {
            Class<?> type = Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener");
            // The method is looked up with the listener interface as its parameter type; any
            // reflection error is logged and turned into false.
            ViewTreeObserver.class.getMethod(name, type).invoke(observer, listener);
            return true;
        } catch (Exception e) {
            Log.e("WXGameLive", name + " failed: " + e);
            return false;
        }
    }
}
