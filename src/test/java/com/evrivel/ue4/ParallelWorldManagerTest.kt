/*
 * Drives the parallel world manager singleton through the GameActivityParallelWorld3 page on a
 * 1080x1920 screen. The tests find the page's buttons by tag in manager.root and press them to
 * load worlds from engine maps or through Lua, resize them, toggle them and kill them. Each loaded
 * world gets a ParallelWindow child, and its Kill button's tag carries the world ID. The engine's
 * side is read back as JSON through UE4.ParallelWorld.stringify, and world IDs come from
 * EngineCore.worlds. setUp opens a fresh page; tearDown destroys it if the test has not done so
 * already, then resets the engine.
 */
package com.evrivel.ue4

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.FrameLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h1920dp")
class ParallelWorldManagerTest {
    private lateinit var controller: ActivityController<GameActivityParallelWorld3>
    /**
     * The page attaches its views to this same singleton, which is why the helpers search
     * manager.root rather than the activity.
     */
    private val manager = ParallelWorldManager.getSingleton()

    @Before
    fun setUp() {
        controller = page()
        idle()
    }

    private fun page() = Robolectric.buildActivity(GameActivityParallelWorld3::class.java,
        Intent().putExtra(UE4.AVATAR_VIEW_TYPE_KEY, UE4.ZPLAN_PAGE_TYPE_POTO)).setup()

    @After
    fun tearDown() {
        // Some tests destroy the page themselves, so only a page that is still alive is destroyed
        // here.
        if (!controller.get().isDestroyed) controller.destroy()
        resetEngine()
    }

    private fun click(tag: String) = manager.root.findViewWithTag<Button>(tag).performClick()

    /**
     * Returns null when no Kill button carries the world's ID, which is how tests tell that a
     * window is gone. Otherwise it scans root's direct children for that world's ParallelWindow,
     * and first throws if the button exists without its window.
     */
    private fun windowOf(worldID: Int) = manager.root.findViewWithTag<Button>("Kill$worldID")?.let {
        (0 until manager.root.childCount).map { manager.root.getChildAt(it) }
            .filterIsInstance<ParallelWorldManager.ParallelWindow>().first { it.worldID == worldID }
    }

    private fun state(worldID: Int) = JSONObject(UE4.ParallelWorld.stringify(worldID))

    /**
     * Takes the last key as the newest world; the tests rely on this order, and luaWorld >
     * engineWorld also shows that IDs grow.
     */
    private fun lastWorld() = EngineCore.worlds.keys.last()

    @Test
    fun pageLoadsWorldsThatGetWindowsAndTearsThemDownWithIt() {
        // The main world 0 already has its control row before anything is loaded.
        assertEquals(listOf("K", "W", "A", "T", "D"),
            listOf("Kill0", "Focus0", "Active0", "Tick0", "Dump0").map { manager.root.findViewWithTag<Button>(it).text })

        click("Load world")
        val engineWorld = lastWorld()
        val window = windowOf(engineWorld)!!
        assertEquals("/Game/CMShow/ParallelWorld/Maps/Actors_Startup", state(engineWorld).getString("Map"))
        assertEquals(300, window.windowWidth)
        // Unfocused worlds in draw mode 1 show their frames as an image over the window.
        assertNotNull(window.imageView)
        // The frame bitmap is sized to the same 300-pixel window width.
        assertEquals(300, window.bitmap.width)

        click("Load avatar")
        idle()
        val luaWorld = lastWorld()
        assertTrue(luaWorld > engineWorld)
        assertEquals("AvatarScene/1", state(luaWorld).getString("Map"))
        assertNotNull(windowOf(luaWorld))

        val now = SystemClock.uptimeMillis()
        // A touch-down on the window focuses its world, and focusing removes the image overlay
        // that unfocused worlds get.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(engineWorld, manager.focusedWorldID)
        assertNull(window.imageView)

        click("Resize windows")
        click("Resize viewports")
        // One press on each resize button yields a 250x400 window and a 150x300 viewport.
        assertEquals(listOf(250, 400), listOf(window.windowWidth, window.windowHeight))
        assertEquals(listOf(150, 300), listOf(window.viewportWidth, window.viewportHeight))

        // Toggle active affects every loaded world, whether it came from an engine map or from
        // Lua.
        click("Toggle active")
        idle()
        assertFalse(UE4.ParallelWorld.isActive(engineWorld))
        assertFalse(UE4.ParallelWorld.isActive(luaWorld))
        click("Toggle ticking")
        idle()
        assertFalse(UE4.ParallelWorld.isTicking(luaWorld))

        // Killing the focused world also resets focus to 0, the main world.
        click("Kill$engineWorld")
        assertNull(windowOf(engineWorld))
        assertEquals(0, manager.focusedWorldID)
        click("Kill all")
        idle()
        assertNull(windowOf(luaWorld))
        // Kill all removes every loaded world but leaves the main world 0 in the engine.
        assertEquals(listOf(0), EngineCore.worlds.keys.toList())

        // Destroying the page terminates the manager and drops its root, so a later page has to
        // rebuild it.
        controller.pause().stop().destroy()
        assertTrue(manager.isTerminated)
        assertNull(manager.root)
    }

    @Test
    fun layoutsFlowInRowsWrapAtTheRightEdgeAndRestartAtTheBottom() {
        // The main window is 600x800 at the top-left.
        val row1 = manager.createLayout(300, 500)
        assertEquals(listOf(0, 600), listOf(row1.topMargin, row1.leftMargin))
        // Only 1080 - 900 = 180 pixels remain beside the first row, too few for width 400, so this
        // layout wraps to a new row at left 0.
        val row2 = manager.createLayout(400, 600)
        assertEquals(listOf(900, 0), listOf(row2.topMargin, row2.leftMargin))
        val next = manager.createLayout(500, 500)
        // The 500-wide layout fits beside the 400-wide one, since 400 + 500 = 900 is within 1080.
        assertEquals(listOf(900, 400), listOf(next.topMargin, next.leftMargin))
        // Starting at top 900, a 1200-high layout would end at 2100, past the 1920 screen height,
        // so placement restarts at the top-left corner.
        val tooLow = manager.createLayout(100, 1200)
        assertEquals(listOf(0, 0), listOf(tooLow.topMargin, tooLow.leftMargin))
    }

    @Test
    fun viewportAndWindowResizesAreClamped() {
        click("Load world")
        val id = lastWorld()
        val window = windowOf(id)!!
        window.resizeViewport(-100, -200)
        // The Viewport array keeps the viewport flush with the window's right and bottom edges:
        // 100 + 200 = 300 wide and 200 + 300 = 500 high.
        assertEquals("[100, 200, 200, 300]", state(id).getString("Viewport"))
        window.resizeViewport(-400, 50)
        // Sizes that would go negative are clamped rather than rejected; the smallest width seen
        // is 5, and the smallest height is 10.
        assertEquals(listOf(5, 500), listOf(window.viewportWidth, window.viewportHeight))
        // With a 5-wide viewport the left offset becomes 300 - 5 = 295, so the viewport stays on
        // the right edge.
        assertEquals("[295, 0, 5, 500]", state(id).getString("Viewport"))
        window.resizeViewport(100, -600)
        assertEquals(listOf(300, 10), listOf(window.viewportWidth, window.viewportHeight))

        // A window shrunk far below zero stops at 50x100, and both the engine state and the view's
        // layout params take the clamped size.
        window.resizeWindow(-1000, -1000, true)
        assertEquals(listOf(50, 100), listOf(window.windowWidth, window.windowHeight))
        assertEquals(listOf(50, 100), listOf(state(id).getInt("Width"), state(id).getInt("Height")))
        assertEquals(50, (window.layoutParams as FrameLayout.LayoutParams).width)
    }

    @Test
    fun aFailedLoadIsRetriedWithTheNextMap() {
        click("Load world")
        click("Load world")
        // The third map is one the engine does not hold; the retry takes the fourth.
        click("Load world")
        // The newest world is the retried one, so its map is the fourth in the page's list.
        val id = lastWorld()
        assertEquals("/Game/CMShow/Maps/EmptyMap_ParallelWorld", state(id).getString("Map"))
        assertNotNull(windowOf(id))
        assertEquals("/Game/CMShow/GitCMShow/UI/Loading/LoadingPanel", state(id).optString("Widget"))

        // A world loaded through Lua is not retried.
        click("Load avatar")
        idle()
        val luaWorld = lastWorld()
        // Reporting a failure by hand for the Lua world must leave its avatar map in place rather
        // than move it to another map.
        manager.onLoaded(luaWorld, false)
        assertEquals("AvatarScene/1", state(luaWorld).getString("Map"))
    }

    @Test
    fun pixelFramesReuseTheBitmapWhileTheirSizeStays() {
        click("Load world")
        val id = lastWorld()
        val window = windowOf(id)!!
        // Each frame has four bytes per pixel, so a 400x600 frame needs 400 * 600 * 4 bytes.
        manager.drawRenderTargetAsPixels(id, ByteArray(400 * 600 * 4), 400, 600)
        val bitmap = window.bitmap
        assertEquals(listOf(400, 600), listOf(bitmap.width, bitmap.height))
        manager.drawRenderTargetAsPixels(id, ByteArray(400 * 600 * 4), 400, 600)
        // A second frame of the same size draws into the existing Bitmap; only the switch to
        // 200x100 below allocates a new one.
        assertSame(bitmap, window.bitmap)
        manager.drawRenderTargetAsPixels(id, ByteArray(200 * 100 * 4), 200, 100)
        assertNotSame(bitmap, window.bitmap)
    }

    @Test
    fun aSecondPageRebuildsTheWindowsWithTheMainOne() {
        // Opening a second page while the first is alive makes the manager rebuild its windows;
        // the rebuilt window for the loaded world must still be able to take focus.
        click("Load world")
        val id = lastWorld()
        val second = page()
        idle()
        windowOf(id)!!.focus()
        assertEquals(id, manager.focusedWorldID)
        // Only the second page is destroyed here; tearDown destroys the first.
        second.destroy()
    }

    @Test
    fun aPageOpenedAgainKeepsNoWindowOfTheLastPagesWorlds() {
        click("Load avatar")
        idle()
        // After the old page is destroyed and a new one opened, resizing must not touch windows
        // left over from the old page's Lua world; the test passes as long as the click does not
        // throw.
        controller.destroy()
        idle()
        controller = page()
        click("Resize windows")
    }
}
