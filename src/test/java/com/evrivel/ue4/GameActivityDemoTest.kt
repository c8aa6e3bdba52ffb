/*
 * Robolectric tests for the demo menu and the engine's lifecycle. Each test builds activities,
 * runs posted work with idle or idleFor, and checks the intents that were started, engine statics
 * such as UE4.engineInited and the EngineCore values, and the log lines ShadowLog captured.
 * tearDown calls resetEngine after every test, because the engine and its hooks are static and
 * would otherwise carry over from one test to the next.
 */
package com.evrivel.ue4

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import android.os.Looper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameActivityDemoTest {
    @After
    fun tearDown() = resetEngine()

    /**
     * Messages of both tags in one list, the demo tag's first; the tests only check whether a
     * message is present.
     */
    private fun demoLogs() = ShadowLog.getLogsForTag("GameActivityDemo").map { it.msg } +
        ShadowLog.getLogsForTag("report").map { it.msg }

    @Test
    fun menuOpensEveryPageWithItsExtrasAndDestroyingItDestroysTheEngine() {
        val controller = Robolectric.buildActivity(GameActivityDemo::class.java).setup()
        val demo = controller.get()
        // Expected label and page class for each button, in menu order; two of the labels open
        // GameActivityExt.
        val pages = listOf(
            "服务模式" to GameActivityClient::class.java, "视图模式" to GameActivityExample::class.java,
            "原版模式" to GameActivityExt::class.java, "模式切换" to GameActivitySwitching::class.java,
            "多世界" to GameActivityParallelWorld3::class.java, "视图模式-Avatar Show" to GameActivityAvatarShow::class.java,
            "原版模式-Avatar Show" to GameActivityExt::class.java, "厘米秀离屏场景" to CMShowActivity::class.java,
            "引擎重入" to GameActivityReentry::class.java, "world" to WorldActivity::class.java
        )
        assertEquals(pages.map { it.first }, menuButtons(demo).map { it.text.toString() })
        menuButtons(demo).forEachIndexed { i, button ->
            button.performClick()
            // nextStartedActivity removes the intent it returns, so each click's intent is read
            // exactly once.
            val started = shadowOf(demo).nextStartedActivity
            assertEquals(pages[i].second.name, started.component!!.className)
            // Every page except WorldActivity gets ZPLAN_PAGE_TYPE_POTO as its view type;
            // WorldActivity gets 0.
            val viewType = if (pages[i].second == WorldActivity::class.java) 0 else UE4.ZPLAN_PAGE_TYPE_POTO
            assertEquals(viewType, started.getIntExtra(UE4.AVATAR_VIEW_TYPE_KEY, -1))
            assertEquals(1, started.getIntExtra(UE4.NET_STATE_CHANGED_KEY, -1))
        }
        // onCreate loaded libUE4, whose natives now answer.
        EngineCore.lastDeeplink()

        // Starting GameActivityExt with an empty intent brings the engine up once posted work has
        // run; destroying the menu activity then takes it down.
        Robolectric.buildActivity(GameActivityExt::class.java, Intent()).setup()
        idle()
        assertTrue(UE4.engineInited)
        controller.destroy()
        assertFalse(UE4.engineInited)
    }

    @Test
    fun viewModeButtonRegistersTheEngineListenersAndRecordsAPortraitTenSecondsLater() {
        val demo = Robolectric.buildActivity(GameActivityDemo::class.java).setup().get()
        // Index 1 is the view-mode page in the list the first test checks.
        menuButtons(demo)[1].performClick()
        // The page is built from the intent the click recorded, so it receives the extras the menu
        // set.
        Robolectric.buildActivity(GameActivityExample::class.java, shadowOf(demo).nextStartedActivity).setup()
        idle()

        // Entering the avatar scene sends a CMShow message, which the demo echoes back to the engine.
        assertEquals("AvatarSceneEntered:{\"WorldID\":0}", EngineCore.received)
        assertEquals(1, EngineCore.profile)
        assertEquals(2, EngineCore.netStatus)
        val logs = demoLogs()
        assertTrue(logs.contains("onEngineInitFinish : true"))
        assertTrue(logs.contains("report pageCode: AvatarShow; modeCode : AvatarScene/1; eventCode : enter"))
        assertTrue(logs.contains("ParamMap key: WorldID; value : 0"))
        assertTrue(logs.any { it.startsWith("onCMShowLog LogCategoryParam : 3") })
        UE4.backPressed()
        assertTrue(ShadowLog.getLogsForTag("GameActivityDemo").any { it.msg == "onRequestLeaveAvatarShow" })

        // Idling 9 seconds and then 1 more pins the recording to the ten-second mark: no recording
        // has ended at 9 seconds, and both start and end are logged by 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertFalse(demoLogs().any { it.startsWith("onRecordEnd") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(demoLogs().contains("onRecordStart portraitId : 0; errCode : 0"))
        assertTrue(demoLogs().contains("onRecordEnd portraitId : 0; errCode : 0"))
        // The recorded portrait lands in the demo's cache directory as a file that is not empty.
        assertTrue(File(demo.cacheDir, "portrait_0.png").length() > 0)
    }

    @Test
    fun switchingPageOpensTheOriginalModeAndTheSingletonHookGivesTheGameActivitySingleton() {
        val demo = Robolectric.buildActivity(GameActivityDemo::class.java).setup().get()
        // Creating the switching page starts GameActivityExt with the usual extras and finishes
        // itself.
        val switching = Robolectric.buildActivity(GameActivitySwitching::class.java).setup().get()
        val started = shadowOf(switching).nextStartedActivity
        assertEquals(GameActivityExt::class.java.name, started.component!!.className)
        assertEquals(UE4.ZPLAN_PAGE_TYPE_POTO, started.getIntExtra(UE4.AVATAR_VIEW_TYPE_KEY, -1))
        assertEquals(1, started.getIntExtra(UE4.NET_STATE_CHANGED_KEY, -1))
        assertTrue(switching.isFinishing)

        // The singleton hook returns the same object as GameActivity.CreateSingleton for the same
        // activity, so both reach one shared host.
        val host = GameActivityBase.singletonListener.create(demo)
        assertSame(GameActivity.CreateSingleton(demo), host)
        // A page that is no host runs the engine in that singleton.
        Robolectric.buildActivity(WorldActivity::class.java, Intent()).setup()
        assertSame(host, UE4.host)
    }
}
