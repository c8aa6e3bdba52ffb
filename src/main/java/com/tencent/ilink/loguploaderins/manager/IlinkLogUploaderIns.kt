/*
 * Holds a native handle and passes it with each start and stop call to
 * IlinkLogUploaderInsJniInterface. The create method ignores that handle and returns whatever Long
 * the interface call gives back.
 */
package com.tencent.ilink.loguploaderins.manager

import com.tencent.ilink.loguploaderins.IlinkLogUploaderInsJniInterface

class IlinkLogUploaderIns(private val handle: Long) {
    var callback: Callback? = null

    fun createIlinkLogUploaderIns(): Long {
        return IlinkLogUploaderInsJniInterface.aa()
    }

    fun startUploadLog(loginfo: ByteArray) {
        return IlinkLogUploaderInsJniInterface.ac(handle, loginfo)
    }

    fun stopUploadLog() {
        return IlinkLogUploaderInsJniInterface.ad(handle)
    }

    interface Callback {
        fun onUploadLogCompleteEvent(statusCode: Int)
    }
}
