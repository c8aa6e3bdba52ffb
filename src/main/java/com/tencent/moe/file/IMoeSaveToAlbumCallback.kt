/*
 * Tells the caller whether a save to the album succeeded or failed, with no further detail.
 */
package com.tencent.moe.file

interface IMoeSaveToAlbumCallback {
    fun saveToAlbumSucceed()
    fun saveToAlbumFailed()
}
