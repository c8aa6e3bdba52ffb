/*
 * Receives a Lua call's outcome as a success flag and a result string.
 */
package com.evrivel.ue4.luabridge

/**
 * 用于从Lua回调的数据的监听者
 */
interface ICallLuaListener {
    fun onLuaResult(success: Boolean, result: String)
}
