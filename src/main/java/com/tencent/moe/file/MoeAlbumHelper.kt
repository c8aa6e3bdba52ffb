/*
 * Copies an existing picture into a MOE folder under the public Pictures directory and registers
 * it with the media store and media scanner, reporting the outcome through
 * IMoeSaveToAlbumCallback. savePicToAlbum first checks that the file exists. If the storage
 * permission is missing, it hands off to MoePermissionUtils, so the inner save runs later from
 * onGranted. The inner save works out a name and type, creates the destination file, inserts an
 * image row for type 0, copies the bytes and starts a scan. Each failure path calls
 * saveToAlbumFailed once and returns.
 */
package com.tencent.moe.file

import android.Manifest
import android.content.ContentValues
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.tencent.moe.mime.MimeTypesTools
import com.tencent.moe.permission.MoePermissionCallback
import com.tencent.moe.permission.MoePermissionUtils
import com.tencent.moe.utils.FLog
import com.tencent.moe.utils.FileUtils
import java.io.File
import java.io.IOException

object MoeAlbumHelper {
    private const val TAG = "MoeAlbumHelper_"

    /**
     * Returns a newly created destination file, or null when it can't be created. Its name is the
     * source file name plus suffix, passed through FileUtils.recreateFilePath first.
     */
    private fun getDestFile(path: String, suffix: String): File? {
        val fileName = FileUtils.getFileName(path)
        val publicDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val destDir = File("${publicDir.absolutePath}/MOE/")
        // The mkdirs result is not checked; a missing directory surfaces as an IOException from
        // createNewFile below, which gives null.
        if (!destDir.exists()) {
            destDir.mkdirs()
        }
        val filePath: String = FileUtils.recreateFilePath("${destDir.absolutePath}/$fileName$suffix")
        var dstFile: File? = File(filePath)
        // createNewFile returns false rather than throwing when the file already exists, so only
        // an IOException leads to null.
        try {
            dstFile!!.createNewFile()
        } catch (e: IOException) {
            dstFile = null
        }
        return dstFile
    }

    /**
     * Expects the storage permission question to be settled already, since both the direct path
     * and the onGranted path land here.
     */
    internal fun savePicToAlbumInner(
        path: String,
        callback: IMoeSaveToAlbumCallback
    ) {
        var fileName = FileUtils.getFileName(path)
        val suffix: String
        // A name without a dot gets an extension from FileUtils.estimateFileType: for photo with
        // estimated type jpg, fileName becomes photo.jpg and suffix .jpg, which getDestFile
        // appends to the bare source name; a.png keeps an empty suffix.
        if (fileName.indexOf('.') < 0) {
            suffix = '.' + FileUtils.estimateFileType(path)
            fileName += suffix
        } else {
            suffix = ""
        }
        val fileType = FileUtils.getFileType(fileName)
        FLog.i(TAG, "savePicToAlbumInner . fileName:$fileName, fileType:$fileType")
        // Only file types 0 and 1 go on; any other value fails before a destination file is
        // created.
        if (fileType != 1 && fileType != 0) {
            callback.saveToAlbumFailed()
            return
        }
        val activity = MoeFileInstance.getContext()
        val mimeType = MimeTypesTools.getMimeType(activity, fileName)
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.TITLE, fileName)
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, fileName)
        var insertedUri: Uri? = null

        // The destination file is created before any media store row, so a failure here leaves
        // nothing inserted.
        val dst = getDestFile(path, suffix)
        if (dst == null) {
            FLog.e(TAG, "savePicToAlbumInner. save file failed!")
            callback.saveToAlbumFailed()
            return
        }
        val mediaPath = dst.absolutePath
        values.put(MediaStore.MediaColumns.DATA, mediaPath)

        // type 0 is inserted into the image media store
        if (fileType == 0) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            insertedUri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }
        // For type 1, insertedUri is still null when it reaches the copy.
        if (FileUtils.copyFileToMediaStore(activity,path,insertedUri)) {
            val files = arrayOf(dst.absolutePath)
            val mimeTypes = arrayOf(mimeType)
            // The scan runs asynchronously and its result is only logged, so success is reported
            // without waiting for it.
            MediaScannerConnection.scanFile(
                activity, files, mimeTypes
            ) { scannedPath, uri ->
                FLog.i(TAG, "savePicToAlbumInner Scanned:\n$scannedPath:\nuri=$uri")
            }
        } else {
            FLog.e(TAG, "savePicToAlbumInner. copy failed!")
            // Removes the destination file getDestFile created, so a failed copy leaves no empty
            // file behind.
            dst.delete()
            callback.saveToAlbumFailed()
            return
        }
        FLog.i(TAG, "savePicToAlbumInner mediaPath:$mediaPath, mimeType:$mimeType")
        callback.saveToAlbumSucceed()
    }

    fun savePicToAlbum(picPath: String, callback: IMoeSaveToAlbumCallback) {
        if (!File(picPath).exists()) {
            FLog.w(TAG, "savePicToAlbum $picPath not exists!")
            callback.saveToAlbumFailed()
            return
        }
        // With the permission held, the save runs at once on the calling thread; otherwise it runs
        // later from onGranted, and onDeny reports failure.
        if (MoePermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            savePicToAlbumInner(picPath, callback)
        } else {
            val req = MoePermissionUtils.buildReq(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                object : MoePermissionCallback {
                    override fun onDeny(permission: String) {
                        FLog.i(TAG, "onDeny $permission")
                        callback.saveToAlbumFailed()
                    }

                    override fun onGranted(permission: String) {
                        FLog.i(TAG, "onGranted $permission")
                        savePicToAlbumInner(picPath, callback)
                    }

                })
            MoePermissionUtils.request(req)
        }
    }
}
