/*
 * Tests the Lua bridge from UE4.getLuaBridge against the engine. Calls go out synchronously or
 * asynchronously, and their ICallLuaListener results are collected in results. Events raised with
 * EngineCore.raise come back to the IUEPlugin handlers registered for them. The engine is reset
 * after each test, so the worlds created here do not carry over.
 */
package com.evrivel.ue4.luabridge

import com.evrivel.ue4.EngineCore
import com.evrivel.ue4.UE4
import com.evrivel.ue4.idle
import com.evrivel.ue4.resetEngine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LuaBridgeTest {
    private val bridge = UE4.getLuaBridge()
    private val results = ArrayList<Pair<Boolean, String>>()
    private val listener = object : ICallLuaListener {
        override fun onLuaResult(success: Boolean, result: String) {
            results.add(success to result)
        }
    }

    @After
    fun tearDown() = resetEngine()

    @Test
    fun callsReachTheEnginesLuaAndListenersHearTheResult() {
        // callLuaSync returns the engine's JSON reply directly; the later calls use the world ID
        // read from it.
        val id = JSONObject(bridge.callLuaSync("N2L_CreateWorld", JSONObject().put("Width", 10))).getInt("WorldID")
        val state = "{\"WorldID\":$id}"

        bridge.callLua("N2L_GetWorldState", state, listener)
        bridge.callLua("N2L_NoSuchFunction", state, listener)
        // Nothing is reported until queued work runs, so callLua delivers its results after it
        // returns.
        assertTrue(results.isEmpty())
        idle()
        assertEquals(10, JSONObject(results[0].second).getInt("Width"))
        // Results keep the order of the calls; an unknown function reports failure with an empty
        // result.
        assertEquals(listOf(true, false), results.map { it.first })
        assertEquals("", results[1].second)

        bridge.callLua("N2L_SetWorldTicking", "{\"WorldID\":$id,\"Ticking\":false}", listener, false)
        // With false as the last argument, the result arrives before callLua returns, so the third
        // entry is there without idle().
        assertEquals(3, results.size)
        assertFalse(UE4.ParallelWorld.isTicking(id))

        bridge.callLuaRaw("N2L_SetWorldTicking", "{\"WorldID\":$id,\"Ticking\":true}", true)
        idle()
        assertTrue(UE4.ParallelWorld.isTicking(id))
        // callLuaRaw has no listener, so it changes the world after idle() but adds no result.
        assertEquals(3, results.size)
    }

    @Test
    fun eventsReachThePluginsRegisteredForThemAndCallbackAnswersAnAsynchronousCall() {
        val heard = ArrayList<IArgument>()
        val plugin = object : IUEPlugin {
            override fun getEvents() = listOf("L2N_Hello")
            override fun handleEvent(eventName: String, argument: IArgument): String? {
                heard.add(argument)
                // Call ID 7 counts as asynchronous here, so it answers through callback and
                // returns null; ID -1 returns its answer directly.
                if (argument.isASync()) argument.callback("later:" + argument.params) else return "now"
                return null
            }
        }
        bridge.registerPlugin(plugin)

        assertEquals("now", EngineCore.raise("L2N_Hello", "{}", -1))
        assertNull(EngineCore.raise("L2N_Hello", "{\"a\":1}", 7))
        // EngineCore keeps the callback's answer under the call's ID, 7.
        assertEquals("later:{\"a\":1}", EngineCore.answers[7])
        // An event no plugin registered for returns null and never reaches the plugin.
        assertNull(EngineCore.raise("L2N_Other", "{}", -1))
        assertEquals(listOf("L2N_Hello" to -1, "L2N_Hello" to 7), heard.map { it.eventName to it.callbackId })

        bridge.removePlugin(plugin)
        EngineCore.raise("L2N_Hello", "{}", 8)
        // After removal the plugin hears nothing more, so heard keeps its two entries.
        assertEquals(2, heard.size)
    }
}
