/*
 * Checks that GameActivityExt hands the data uri of its launch intent, and of each new intent, to
 * EngineCore as a deep link. tearDown calls resetEngine so the last deep link does not carry over
 * to the next test.
 */
package com.tencent.letsgo.deeplink

import android.content.Intent
import android.net.Uri
import com.evrivel.ue4.EngineCore
import com.evrivel.ue4.GameActivityExt
import com.evrivel.ue4.resetEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoeDeeplinkMgrTest {
    @After
    fun tearDown() = resetEngine()

    @Test
    fun theHostHandsTheDeepLinksOfItsLaunchAndNewIntentsToNative() {
        val controller = Robolectric.buildActivity(GameActivityExt::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("letsgo://room?id=42"))).setup()
        assertEquals("letsgo://room?id=42", EngineCore.lastDeeplink())

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("letsgo://shop")))
        assertEquals("letsgo://shop", EngineCore.lastDeeplink())
        // An intent without data leaves the last deep link unchanged.
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertEquals("letsgo://shop", EngineCore.lastDeeplink())
    }
}
