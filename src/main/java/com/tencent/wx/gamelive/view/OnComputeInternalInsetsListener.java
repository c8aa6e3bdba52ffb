/*
 * Makes a window accept touches only inside a chosen region. getListener builds a dynamic proxy of
 * the hidden listener interface once, with this object as its handler, and the caller registers
 * that proxy. Each time the view tree computes insets, invoke sets the touchable-insets mode and
 * copies mTouchRegion into the info's touchableRegion. If the interface class cannot be found, the
 * listener stays null and the next getListener call tries again.
 */
package com.tencent.wx.gamelive.view;

import android.graphics.Region;

import com.tencent.mars.ilink.xlog.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

// Answers the hidden ViewTreeObserver.OnComputeInternalInsetsListener: only the touch region is
// touchable in the window, the rest of the touches go to the windows behind it.
public class OnComputeInternalInsetsListener implements InvocationHandler {
    /**
     * The mode passed to setTouchableInsets so that touchableRegion is the one that applies.
     */
    private static final int TOUCHABLE_INSETS_REGION = 3;
    private Region mTouchRegion;
    private Object mListener;

    public Object getListener() {
        if (mListener == null) {
            try {
                Class<?> type = Class.forName("android.view.ViewTreeObserver$OnComputeInternalInsetsListener");
                mListener = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
            } catch (ClassNotFoundException e) {
                Log.e("WXGameLive", "OnComputeInternalInsetsListener not found: " + e);
            }
        }
        return mListener;
    }

    public void setTouchRegion(Region region) {
        mTouchRegion = region;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "onComputeInternalInsets":
                // With no region set, the insets are left as the framework computed them.
                if (mTouchRegion != null) {
                    try {
                        Object info = args[0];
                        info.getClass().getMethod("setTouchableInsets", int.class).invoke(info, TOUCHABLE_INSETS_REGION);
                        ((Region) info.getClass().getField("touchableRegion").get(info)).set(mTouchRegion);
                    } catch (Exception e) {
                        Log.e("WXGameLive", "onComputeInternalInsets failed: " + e);
                    }
                }
                return null;
            case "equals":
                // Equality and hash code follow the proxy's identity, so removing the same proxy
                // matches the registered listener.
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                // toString and any other call return this fixed name.
                return "OnComputeInternalInsetsListener";
        }
    }
}
