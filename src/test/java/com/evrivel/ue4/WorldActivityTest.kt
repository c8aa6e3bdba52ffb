/*
 * Tests WorldActivity, which creates and destroys two offscreen worlds through the engine's Lua
 * calls and shows each one in an OffscreenWorldRenderView. createWorld presses a create button,
 * fires the new view's surface callback and lets queued work run; after that the world exists and
 * has a window. state presses world 1's state button and parses the toast that the button shows.
 * Focus, activity, ticking and size are checked through UE4.ParallelWorld, and EngineCore.raise
 * delivers engine events such as the first-frame notice directly to the page.
 */
package com.evrivel.ue4

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.MotionEvent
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WorldActivityTest {
    @After
    fun tearDown() = resetEngine()

    private fun start() = Robolectric.buildActivity(WorldActivity::class.java, Intent().putExtra(UE4.AVATAR_VIEW_TYPE_KEY, 0)).setup()

    /** Creates a world with the button and lets its view's surface come up, as the window system does. */
    private fun createWorld(activity: WorldActivity, button: String): OffscreenWorldRenderView {
        activity.button(button).performClick()
        // The newest render view is the last one found, which is the view the click just added.
        val view = activity.viewsOf(OffscreenWorldRenderView::class.java).last()
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 540, 960)
        idle()
        return view
    }

    private fun state(activity: WorldActivity): JSONObject {
        activity.button("world1 State").performClick()
        // The state button reports through a toast, so the latest toast text is the JSON; only
        // world 1 is ever read this way.
        return JSONObject(ShadowToast.getTextOfLatestToast())
    }

    private fun touch(view: OffscreenWorldRenderView) {
        val now = SystemClock.uptimeMillis()
        // A single ACTION_DOWN at (1, 1) is enough to hand focus to the touched view's world.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    }

    @Test
    fun createsActivatesTicksReportsAndDestroysTwoWorldsThroughLua() {
        val controller = start()
        val activity = controller.get()
        // The engine's init finish, posted by initEngine, enabled the create buttons.
        assertTrue(activity.button("创建world1").isEnabled)

        val view1 = createWorld(activity, "创建world1")
        val view2 = createWorld(activity, "创建world2")
        val id1 = view1.offscreenWorldID
        val id2 = view2.offscreenWorldID
        // World IDs are positive and rise with each creation, which leaves 0 for the main world.
        assertTrue(id1 > 0 && id2 > id1)
        // The first frame of each entered scene resumed its view, which gave the engine its window.
        assertTrue(UE4.ParallelWorld.hasWindow(id1))
        assertTrue(UE4.ParallelWorld.hasWindow(id2))
        // Only WorldID, Active and Ticking are copied into a new object for comparison, so other
        // fields in the state cannot break the check.
        assertEquals(JSONObject().put("WorldID", id1).put("Active", true).put("Ticking", true).toString(),
            JSONObject(state(activity), arrayOf("WorldID", "Active", "Ticking")).toString())

        // A size change on world 1's surface reaches the engine as that world's new Width and
        // Height.
        view1.surfaceTextureListener!!.onSurfaceTextureSizeChanged(SurfaceTexture(0), 300, 400)
        idle()
        assertEquals(listOf(300, 400), state(activity).let { listOf(it.getInt("Width"), it.getInt("Height")) })

        activity.button("world1 activate").performClick()
        activity.button("world1 tick").performClick()
        idle()
        assertFalse(state(activity).getBoolean("Active"))
        assertFalse(state(activity).getBoolean("Ticking"))
        // Both buttons act on world 1 only, so world 2 stays active.
        assertTrue(UE4.ParallelWorld.isActive(id2))

        touch(view2)
        idle()
        // Touching world 2's view moves engine focus to it.
        assertEquals(id2, UE4.ParallelWorld.focusedID)

        activity.button("销毁world1").performClick()
        activity.button("销毁world2").performClick()
        idle()
        assertNull(UE4.ParallelWorld.stringify(id1))
        assertNull(UE4.ParallelWorld.stringify(id2))
        // Destroying both worlds removes their engine state and their views, and resets focus to
        // 0.
        assertEquals(0, UE4.ParallelWorld.focusedID)
        assertTrue(activity.viewsOf(OffscreenWorldRenderView::class.java).isEmpty())
        // World 1 can be created again.
        val again = createWorld(activity, "创建world1")
        assertEquals("AvatarScene/1", JSONObject(UE4.ParallelWorld.stringify(again.offscreenWorldID)).getString("Map"))

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        // Back finishes the page, and destroying it then shuts the engine down.
        assertFalse(UE4.engineInited)
    }

    @Test
    fun focusIsSentOnlyWhenItMovesToAnotherWorld() {
        val activity = start().get()
        idle()
        val view1 = createWorld(activity, "创建world1")
        touch(view1)
        idle()
        assertEquals(view1.offscreenWorldID, UE4.ParallelWorld.focusedID)

        // Moving focus to 0 directly leaves view1 unaware of the change, so its next touch is not
        // seen as a move, and no focus is sent.
        UE4.ParallelWorld.focus(0)
        touch(view1)
        idle()
        assertEquals(0, UE4.ParallelWorld.focusedID)
    }

    @Test
    fun firstFrameResumesOnlyTheViewOfItsWorld() {
        val activity = start().get()
        idle()
        val view1 = createWorld(activity, "创建world1")
        val view2 = createWorld(activity, "创建world2")
        // Both views are paused, so only a first-frame event can resume them and give back a
        // window.
        view1.onPause()
        view2.onPause()

        EngineCore.raise("L2N_NotifyEngineFirstFrame", "{\"WorldID\":${view2.offscreenWorldID}}", -1)
        // An unknown ID such as 999, or an event with no WorldID at all, must be ignored without
        // error.
        EngineCore.raise("L2N_NotifyEngineFirstFrame", "{\"WorldID\":999}", -1)
        EngineCore.raise("L2N_NotifyEngineFirstFrame", "{}", -1)
        assertFalse(UE4.ParallelWorld.hasWindow(view1.offscreenWorldID))
        assertTrue(UE4.ParallelWorld.hasWindow(view2.offscreenWorldID))

        // A world destroyed before its first frame arrives has no view to resume.
        activity.button("销毁world1").performClick()
        // The test passes as long as this event for the destroyed world does not throw.
        EngineCore.raise("L2N_NotifyEngineFirstFrame", "{\"WorldID\":${view1.offscreenWorldID}}", -1)
    }
}
