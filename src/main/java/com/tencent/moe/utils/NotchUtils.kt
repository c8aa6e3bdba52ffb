/*
 * Measures the display cutout's safe inset for an activity and caches it. getNotchSize returns
 * mSafeSize when it is positive. Otherwise, on Android P and later it reads the safe insets from
 * the activity's decor view, and on older releases it stores 0. hwGetNotchSize loads a class by
 * name through reflection and asks it for a notch size.
 */
package com.tencent.moe.utils

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.os.Build

object NotchUtils {
    private const val TAG = "NotchUtils_"
    /**
     * Holds the cached result. A value of 0 means nothing has been measured, so a device whose
     * inset is 0 is measured again on every call.
     */
    private var mSafeSize = 0

    @TargetApi(Build.VERSION_CODES.P)
    private fun getNotchInScreenHeightP(activity: Activity): Int {
        var notchHeight = 0
        val decorView = activity.window?.decorView

        if(decorView == null){
            FLog.i(TAG, "getNotchInScreenHeight_AndroidP decorView=null ")
            return notchHeight
        }

        val cutOut = decorView.rootWindowInsets?.displayCutout
        FLog.i(TAG, "getNotchInScreenHeight_AndroidP getDisplayCutout cutOut=$cutOut")

        if(cutOut != null){
            val left = cutOut.safeInsetLeft
            val top = cutOut.safeInsetTop
            val right = cutOut.safeInsetRight
            val bottom = cutOut.safeInsetBottom

            FLog.i(TAG, "getNotchInScreenHeight_AndroidP left:$left,top:$top,right:$right,bottom:$bottom")
            // Takes the largest of the four safe insets, so left 0, top 96, right 0 and bottom 0
            // give 96; a missing decor view or cutout leaves 0.
            notchHeight = maxOf(left, top, right, bottom)
        }

        return notchHeight
    }

    /**
     * Calls the loaded class's static getNotchSize with no arguments. Any failure to load, find or
     * invoke it is logged, and the default [0, 0] is returned.
     */
    private fun hwGetNotchSize(context: Context): IntArray{
        var ret = intArrayOf(0, 0)

        try{
            val classLoader = context.classLoader
            val clazz = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            val method = clazz.getMethod("getNotchSize")

            ret = method.invoke(clazz) as IntArray
            FLog.i(TAG, "hwGetNotchSize ret=$ret")
        } catch (e: ClassNotFoundException) {
            FLog.e(TAG, "hwGetNotchSize ClassNotFoundException")
        } catch (e: NoSuchMethodException) {
            FLog.e(TAG, "hwGetNotchSize NoSuchMethodException")
        } catch (e: Exception) {
            FLog.e(TAG, "hasNotchInScreen Exception")
        }

        return ret
    }

    fun getNotchSize(context: Activity): Int{
        if(mSafeSize > 0){
            FLog.i(TAG, "getNotchSize from cache:$mSafeSize")
            return mSafeSize
        }

        mSafeSize = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getNotchInScreenHeightP(context)
        } else {
            0
        }

        FLog.i(TAG, "getNotchSize mSafeSize:$mSafeSize")

        return mSafeSize
    }
}
