/*
 * Launches each game page in Robolectric and checks how it drives the engine's parallel worlds.
 * Each page gets the avatar view type and a net-state extra. The main world 0 holds the avatar
 * scene map straight after setup, gets an engine window once the view's surface texture arrives,
 * and loses that window when the activity is destroyed. Engine state sits in the UE4 and
 * EngineCore statics, so every test ends with resetEngine(), and so does each loop pass. Without
 * that, one page would see the worlds, windows or flags of the page before it.
 */
package com.evrivel.ue4

import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.ViewGroup
import com.tencent.zplan.world.OffscreenWorldRenderView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    /**
     * Runs even after a failed test, so engine flags and worlds from one test never reach the
     * next.
     */
    @After
    fun tearDown() = resetEngine()

    /**
     * setup() takes the page through create, start and resume, so the caller gets a resumed
     * activity plus the controller it needs for teardown.
     */
    private fun <T : GameActivity> open(page: Class<T>) = Robolectric.buildActivity(page,
        Intent().putExtra(UE4.AVATAR_VIEW_TYPE_KEY, UE4.ZPLAN_PAGE_TYPE_POTO).putExtra(UE4.NET_STATE_CHANGED_KEY, 1)).setup()

    /**
     * Calls the view's surface listener directly with a 100x100 texture, as the window system
     * would; the !! fails the test if the page never installed a listener.
     */
    private fun surfaceUp(view: GameActivityView) =
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 100, 100)

    @Test
    fun pagesShowTheMainWorldInTheirModeAndClearItsWindowWhenTheyGo() {
        for (page in listOf(GameActivityClient::class.java, GameActivityExt::class.java,
                GameActivityExample::class.java, GameActivityAvatarShow::class.java)) {
            val controller = open(page)
            val activity = controller.get()
            val view = activity.viewsOf(GameActivityView::class.java).single()
            // The map is already loaded before any surface exists, so loading world 0 does not
            // wait for its window.
            assertEquals("AvatarScene/1", JSONObject(UE4.ParallelWorld.stringify(0)).getString("Map"))
            surfaceUp(view)
            assertTrue(UE4.ParallelWorld.hasWindow(0))

            // Only GameActivityExample runs in view mode, where the view takes half the screen
            // height (a 1920-pixel-high screen gives 960); the other pages fill their parent.
            val viewMode = activity is GameActivityExample
            val height = if (viewMode) GameActivityExample.getScreenHeight(activity) / 2 else ViewGroup.LayoutParams.MATCH_PARENT
            assertEquals(page.simpleName, height, view.layoutParams.height)
            // Every page except GameActivityAvatarShow keeps its view opaque; the page name in
            // each message tells which loop pass failed.
            assertEquals(page.simpleName, activity !is GameActivityAvatarShow, view.isOpaque)

            // Destroying the page must release world 0's window, and the reset afterwards lets the
            // next page start from a clean engine.
            controller.pause().stop().destroy()
            assertFalse(UE4.ParallelWorld.hasWindow(0))
            resetEngine()
        }
    }

    @Test
    fun cmShowPageShowsItsOwnWorldOffscreenFromTheFirstFrameAndDestroysIt() {
        val controller = open(CMShowActivity::class.java)
        val view = controller.get().viewsOf(OffscreenWorldRenderView::class.java).single()
        val id = view.offscreenWorldID
        assertTrue(id > 0)
        assertEquals("AvatarScene/1", JSONObject(UE4.ParallelWorld.stringify(id)).getString("Map"))
        surfaceUp(view)
        assertTrue(UE4.ParallelWorld.hasWindow(id))

        controller.pause().stop().destroy()
        assertNull(UE4.ParallelWorld.stringify(id))
    }

    @Test
    fun reentryPagePurgesTheEngineOnLeavingAndTheNextPageRecoversIt() {
        // Leaving the reentry page purges the engine but leaves it initialized, so the next page
        // can bring it back to active without a fresh init.
        open(GameActivityReentry::class.java).pause().stop().destroy()
        assertTrue(UE4.enginePurged)
        assertTrue(UE4.engineInited)

        open(GameActivityExt::class.java)
        assertFalse(UE4.enginePurged)
        assertTrue(UE4.engineActive)
    }
}
