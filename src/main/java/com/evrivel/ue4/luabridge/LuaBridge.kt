/*
 * Singleton that sends calls into Lua through EngineCore.callLua and dispatches Lua's events and
 * asynchronous results back. Plugins are kept per event name. Listeners for pending asynchronous
 * calls are keyed by a counter-issued callback ID, which the engine echoes to onLuaResult. Every
 * callLua overload funnels into the four-argument form, asynchronous by default, and reset empties
 * both maps when the engine shuts down.
 */
package com.evrivel.ue4.luabridge

import com.evrivel.ue4.EngineCore
import org.json.JSONObject

/**
 * The bridge between the host and the engine's Lua: N2L calls go down, L2N events come up to the
 * plugins registered for them.
 */
object LuaBridge : ILuaBridge {
    private val plugins = HashMap<String, MutableList<IUEPlugin>>()
    private val listeners = HashMap<Int, ICallLuaListener>()
    private var nextCallbackId = 0

    /**
     * Callback ID -1 means no reply routing; a null result comes back as an empty string.
     */
    override fun callLuaSync(name: String, params: String?): String =
        EngineCore.callLua(name, params, -1, false) ?: ""

    override fun callLuaSync(name: String, params: JSONObject?) = callLuaSync(name, params?.toString())

    override fun callLua(name: String) = callLua(name, null as String?, null, true)

    override fun callLua(name: String, params: String?) = callLua(name, params, null, true)

    override fun callLua(name: String, params: JSONObject?) = callLua(name, params?.toString(), null, true)

    override fun callLua(name: String, params: String?, listener: ICallLuaListener?) =
        callLua(name, params, listener, true)

    override fun callLua(name: String, params: JSONObject?, listener: ICallLuaListener?) =
        callLua(name, params?.toString(), listener, true)

    override fun callLua(name: String, params: String?, listener: ICallLuaListener?, async: Boolean) {
        // A synchronous call reports to the listener before returning; success means the engine
        // returned non-null.
        if (!async) {
            val result = EngineCore.callLua(name, params, -1, false)
            listener?.onLuaResult(result != null, result ?: "")
            return
        }
        // Without a listener the ID stays -1 and nothing is stored, so any reply has nowhere to
        // go.
        var callbackId = -1
        if (listener != null) {
            // IDs start at 0 and rise by one per listened call; for example, the third such call
            // gets 2, and its entry is removed when the result arrives.
            callbackId = nextCallbackId++
            listeners[callbackId] = listener
        }
        EngineCore.callLua(name, params, callbackId, true)
    }

    override fun callLua(name: String, params: JSONObject?, listener: ICallLuaListener?, async: Boolean) =
        callLua(name, params?.toString(), listener, async)

    override fun callLuaRaw(name: String, params: String?, async: Boolean) {
        // Always uses ID -1, so no listener hears the result either way.
        EngineCore.callLua(name, params, -1, async)
    }

    override fun <T : IUEPlugin> registerPlugin(uePlugin: T) {
        for (event in uePlugin.getEvents()) {
            val list = plugins.getOrPut(event) { ArrayList() }
            // A plugin registered again is not added twice for the same event.
            if (uePlugin !in list) list.add(uePlugin)
        }
    }

    override fun <T : IUEPlugin> removePlugin(uePlugin: T) {
        // Removes the plugin from every event's list; lists left empty stay in the map.
        plugins.values.forEach { it.remove(uePlugin) }
    }

    /** The engine's shutdown ends its Lua session, and the registrations and pending calls with it. */
    @JvmStatic
    fun reset() {
        plugins.clear()
        listeners.clear()
    }

    /** Lua's answer to an asynchronous call reaches the listener that made it. */
    @JvmStatic
    fun onLuaResult(callbackId: Int, success: Boolean, result: String?) {
        // remove makes each result fire at most once; an unknown or already answered ID does
        // nothing.
        listeners.remove(callbackId)?.onLuaResult(success, result ?: "")
    }

    /** An L2N event goes to each plugin registered for it; the last non-null reply answers a synchronous event. */
    @JvmStatic
    fun onL2N(eventName: String, params: String, callbackId: Int): String? {
        val argument = Argument(eventName, callbackId, params)
        var reply: String? = null
        // Iterates a copy, so a plugin may register or remove plugins while handling the event.
        // Example: if two plugins reply "a" then "b", the event answers "b"; a null reply keeps
        // the earlier one.
        plugins[eventName]?.toList()?.forEach { plugin ->
            plugin.handleEvent(eventName, argument)?.let { reply = it }
        }
        return reply
    }

    private class Argument(
        override val eventName: String,
        override val callbackId: Int,
        override val params: String
    ) : IArgument {
        /**
         * Sends the result back to the Lua call that raised the event, through the ID it carried.
         */
        override fun callback(result: String?) = EngineCore.luaCallback(callbackId, result)
    }
}
