/*
 * A plugin names the events it handles and returns an optional string for each one.
 */
package com.evrivel.ue4.luabridge

import org.json.JSONException

interface IUEPlugin {
    fun getEvents(): List<String>

    @Throws(JSONException::class)
    fun handleEvent(eventName: String, argument: IArgument): String?
}
