/*
 * Checks NotchUtils.getNotchSize: no cutout gives 0, a cutout gives its largest safe inset, and
 * that positive size then holds for later activities.
 */
package com.tencent.moe.utils

import android.app.Activity
import android.graphics.Insets
import android.os.Looper
import android.view.DisplayCutout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotchUtilsTest {
    @Test
    fun notchSizeIsTheLargestSafeInsetAndCachedOncePositive() {
        // Without setup there are no applied insets; this 0 is not cached, as the later 80 shows.
        assertEquals(0, NotchUtils.getNotchSize(Robolectric.buildActivity(Activity::class.java).create().get()))

        // The window manager reports a cutout to the window, as a device with a notch does.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = activity.window.decorView.viewRootImpl
        // Insets.of takes left, top, right, bottom, so the safe insets are 10, 80, 0 and 20, and
        // the largest is 80.
        root.insetsController.state.displayCutout = DisplayCutout(Insets.of(10, 80, 0, 20), null, null, null, null)
        activity.window.decorView.requestApplyInsets()
        // Idling runs the inset dispatch that requestApplyInsets posts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(80, NotchUtils.getNotchSize(activity))

        // This activity has no cutout, so its 80 comes from the cached value.
        assertEquals(80, NotchUtils.getNotchSize(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }
}
