/*
 * Declares how Kotlin or Java code calls Lua functions by name, and how IUEPlugin handlers are
 * registered or removed. A call is either synchronous and returns Lua's string, or asynchronous
 * with an optional ICallLuaListener. Every call shape comes in a String form and a JSONObject
 * form.
 */
package com.evrivel.ue4.luabridge

import org.json.JSONObject

interface ILuaBridge {
    /**
     * 非异步调Lua，接收Lua返回的字符串
     * 有关参数的说明可查看[callLua]。
     */
    fun callLuaSync(name: String, params: String? = null): String

    /**
     * 非异步方式的调用Lua函数，接收Lua返回的字符串。
     * 有关参数的说明可查看[callLua]。
     */
    fun callLuaSync(name: String, params: JSONObject? = null): String

    /**
     * 调用无参数的Lua函数
     * 有关参数的说明可查看[callLua]。
     */
    fun callLua(name: String)

    /**
     * 调用Lua函数
     * 有关参数的说明可查看[callLua]。
     */
    fun callLua(name: String, params: String? = null)

    /**
     * 调用Lua函数，参数为JSON对象
     * 有关参数的说明可查看[callLua]。
     */
    fun callLua(name: String, params: JSONObject? = null)

    /**
     * This is the four-argument callLua without the async flag. A null listener means no result is
     * fetched asynchronously.
     */
    fun callLua(name: String,
                params: String? = null,
                listener: ICallLuaListener? = null)

    /**
     * This is the JSONObject counterpart of the String overload above.
     */
    fun callLua(name: String,
                params: JSONObject? = null,
                listener: ICallLuaListener? = null)

    /**
     * 用于调用一个Lua函数。实际是否成功需要看监听者收到的回复成功状态。
     *
     * @param name lua函数的名字。例如："LuaCallDash.Event1"，意思表示调用：LuaCallDash对象的Event1函数；也可以是其他名字
     * @param params 参数可以是null，也可以是用JSON拼接起来的字符串。
     * @param listener 异步的回调时需要用到的回调对象，可考虑用于Java或Kotlin拿取Lua的返回数据。如果为null，则表示无需通过异步获取数据。
     * @param async 是否异步。true：异步；false：同步
     */
    fun callLua(name: String,
                params: String? = null,
                listener: ICallLuaListener? = null,
                async: Boolean = true)

    /**
     * This is the JSONObject form of the full call; the name, listener and async flag mean the
     * same as in the String form.
     */
    fun callLua(name: String,
                params: JSONObject? = null,
                listener: ICallLuaListener? = null,
                async: Boolean = true)

    /**
     * 原始的方式调用 Lua 函数
     */
    fun callLuaRaw(name: String, params: String? = null, async: Boolean = false)

    /**
     * 注册指定的插件
     */
    fun <T : IUEPlugin> registerPlugin(uePlugin: T)

    /**
     * This is the counterpart of registerPlugin.
     */
    fun <T : IUEPlugin> removePlugin(uePlugin: T)
}
