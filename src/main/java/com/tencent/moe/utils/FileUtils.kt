/*
 * Helpers for files on disk: taking a name or extension from a path, classifying a file by
 * extension or by its first two bytes, finding a free numbered path, and copying a file into a
 * content Uri. getFileType looks up getExtension's result in mFileType, which the init block fills
 * before any call can reach it. estimateFileType reads two bytes and hands them to its private
 * overload, which maps them to a format name.
 */
package com.tencent.moe.utils

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.Locale

object FileUtils {
    private const val TAG = "FileUtils_"
    /**
     * Maps a lowercase extension, dot included, to a type code. Every entry is an image extension
     * with code 0, and any missing key makes getFileType return -1.
     */
    private val mFileType = HashMap<String, Int>()

    private fun getExtension(path: String?): String {
        if (path == null) {
            return ""
        }

        // A .rename name counts as an APK only when the extension before it is .apk once digits
        // and parentheses are removed. For example, "x.apk(2).rename" gives temp "x.apk(2)" and
        // extension ".apk(2)", which becomes ".apk()" and then ".apk", so ".apk.rename" is
        // returned. Any other .rename name falls through and yields ".rename".
        if (path.endsWith(".rename")) {
            val temp = path.replace(".rename", "")
            val index = temp.lastIndexOf(".")

            if (index == -1) {
                return ""
            }

            val extension = temp.substring(index)
            val regex = Regex("[0-9]*")
            val code = regex.replace(extension, "")
            val type = code.replace("(", "").replace(")", "")

            if (type.equals(".apk", ignoreCase = true)) {
                return ".apk.rename"
            }
        }

        val index = path.lastIndexOf(".")

        // Returns everything from the last dot on, dot included, so "a.JPG" gives ".JPG"; a path
        // with no dot gives an empty string.
        return if (index >= 0) path.substring(index) else ""

    }

    private fun initFileType() {
        mFileType[".jpg"] = 0
        mFileType[".jpeg"] = 0
        mFileType[".png"] = 0
        mFileType[".gif"] = 0
        mFileType[".webp"] = 0
    }

    /**
     * Copies the file at file_path into the content behind file_uri, opened read-write, in 4 KiB
     * chunks. Returns false for a null Uri, a null descriptor or any IOException while copying,
     * and returns true only after the whole file has been written and flushed.
     */
    fun copyFileToMediaStore(context: Context, file_path: String?, file_uri: Uri?): Boolean{
        if(file_uri == null){
            return false
        }

        var parcel: ParcelFileDescriptor? = null
        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null
        var result = false

        try{
            parcel = context.contentResolver.openFileDescriptor(file_uri, "rw")

            if(parcel == null){
                return false
            }

            outputStream = FileOutputStream(parcel.fileDescriptor)
            inputStream = FileInputStream(file_path)
            val buf = ByteArray(4 * 1024)
            var bytesRead = inputStream.read(buf)

            while (bytesRead != -1) {
                outputStream.write(buf, 0, bytesRead)
                bytesRead = inputStream.read(buf)
            }

            outputStream.flush()
            result = true
        }catch(e: IOException){
        } finally {
            // A failure to close either stream turns a finished copy into a failure
            inputStream?.let {
                try {
                    inputStream.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                    result = false
                }
            }

            outputStream?.let {
                try {
                    outputStream.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                    result = false
                }
            }

            // A failure to close the descriptor is logged but leaves the result unchanged.
            parcel?.let {
                try {
                    parcel.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }
        }
        return result
    }

    /**
     * Returns an empty string for an empty path, an unreadable file or a file with no bytes.
     * Otherwise it returns a format name, or "unknown_" followed by the digits read. A one-byte
     * file keeps 0 as its second byte.
     */
    fun estimateFileType(file: String): String {
        if (TextUtils.isEmpty(file)) {
            return ""
        }

        var fileType = ""
        var inputStream: FileInputStream? = null

        try {
            inputStream = FileInputStream(file)
            val b = ByteArray(2)

            if (inputStream.read(b) != -1) {
                fileType = estimateFileType(b)
            }

            inputStream.close()
        } catch (exc: IOException) {
            FLog.i(
                TAG,
                "[estimateFileType] file=$file, exc=$exc, stack=${Log.getStackTraceString(exc)}"
            )
        } finally {
            inputStream?.let {
                try {
                    inputStream.close()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }
        }

        return fileType
    }

    /**
     * Bytes 0x89 0x50 give 137 and 80, so s is "13780" and the result is png; 0xFF 0xD8 give
     * "255216", which is jpg. With two bytes, s has at most six digits, so parseInt stays within
     * Int.
     */
    private fun estimateFileType(b: ByteArray?): String {
        var s = ""

        if (b == null || b.size < 2) {
            return "unknown_"
        }

        // The unsigned decimal values of the leading bytes, concatenated, identify the signature
        for (value in b) {
            val v: Int = value.toInt() and 0xFF
            s += v.toString()
        }

        val v = Integer.parseInt(s)

        return when (v) {
            6677 -> "bmp"
            7173 -> "gif"
            7784 -> "midi"
            7790 -> "exe"
            8075 -> "zip"
            8273 -> "webp"
            8297 -> "rar"
            13780 -> "png"
            255216 -> "jpg"
            else -> "unknown_$s"
        }
    }

    /**
     * Keeps the text after whichever of '/' or '\\' comes last, then strips leading dots. So
     * "/a/..b" gives "b", while "/a/" or "/a/.." ends up empty and becomes "InvalidName".
     */
    fun getFileName(filePath: String): String{
        if(TextUtils.isEmpty(filePath)){
            return ""
        }

        val len = filePath.length
        var posInx = filePath.lastIndexOf('/')
        val posInxWin = filePath.lastIndexOf('\\')

        if(posInxWin > posInx){
            posInx = posInxWin
        }

        if(posInx < 0){
            posInx = 0;
        }else{
            posInx++
        }

        var tagName = filePath.substring(posInx, len)

        while(tagName.startsWith(".")){
            // The pattern matches any character, which here is always the leading dot the loop
            // condition just checked.
            val reg = Regex(".")
            tagName = reg.replaceFirst(tagName, "")
        }

        if(TextUtils.isEmpty(tagName)){
            tagName = "InvalidName"
        }

        FLog.i(TAG, "filePath:$filePath, tagName:$tagName")

        return tagName
    }

    /**
     * Returns 0 for image extensions in any letter case, and -1 for everything else, including no
     * extension and ".apk.rename".
     */
    @Synchronized
    fun getFileType(file: String): Int {
        val type = getExtension(file)

        if (type.isEmpty()) {
            return -1
        }

        val fileType = type.toLowerCase(Locale.getDefault())

        if (mFileType.containsKey(fileType)) {
            mFileType[fileType]?.let {
                return it
            }
        }

        return -1
    }

    init {
        initFileType()
    }

    /**
     * Returns filePath unchanged when nothing exists there; otherwise it numbers the name until a
     * free path is found. filename keeps the leading separator, so "/sd/a.txt" splits into "/sd",
     * "/a" and ".txt", and the method tries "/sd/a(1).txt", then "/sd/a(2).txt".
     */
    fun recreateFilePath(filePath: String): String{
        val separator = File.separator
        var path = filePath
        val dirInx = filePath.lastIndexOf(separator)
        val extInx = filePath.lastIndexOf(".")
        var filename = ""
        var fileExt = ""
        var rootPath = ""
        var file = File(path)
        var i = 1

        if(dirInx > 0){
            // A dot before the last separator belongs to a directory, so in that case the whole
            // name is kept with no extension.
            if((extInx > 0) && (extInx > dirInx)){
                filename = path.substring(dirInx, extInx)
                fileExt = path.substring(extInx)
            }else{
                filename = path.substring(dirInx)
                fileExt = ""
            }

            rootPath = path.substring(0, dirInx)
        }

        while(file.exists()){
            path = rootPath + filename + "(" + i + ")" + fileExt
            file = File(path)
            i++
        }

        return path
    }
}
