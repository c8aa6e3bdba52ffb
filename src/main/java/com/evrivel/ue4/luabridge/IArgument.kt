/*
 * Describes one event call passed in from UE; a callbackId of zero or more makes it asynchronous.
 */
package com.evrivel.ue4.luabridge

/**
 * 定义用于UE传递来的参数对象
 */
interface IArgument {
    val eventName: String
    val callbackId: Int
    val params: String
    fun isASync(): Boolean = callbackId >= 0
    fun callback(result: String? = null)
}
