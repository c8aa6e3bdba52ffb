/*
 * Keeps the host Activity through a weak reference, so the file and permission helpers can reach
 * it without keeping it alive. It also forwards the Activity's permission results and album-save
 * calls to those helpers. init must run first; once the Activity has been collected, getContext
 * throws MoeFileNotInitException as if init never ran.
 */
package com.tencent.moe.file

import android.app.Activity
import com.tencent.moe.permission.MoePermissionUtils
import com.tencent.moe.utils.MoeFileNotInitException
import java.lang.ref.WeakReference

object MoeFileInstance {
    private const val TAG = "MoeFileInstance_"
    private var mContext: WeakReference<Activity>? = null
    fun getContext(): Activity {
        return mContext?.get() ?: throw MoeFileNotInitException()
    }

    fun init(context: Activity) {
        mContext = WeakReference<Activity>(context)
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>?,
        grantResults: IntArray?
    ) {
        // Results with a null array are dropped, so matching requests stay in the pool unanswered.
        if (permissions != null && grantResults != null) {
            MoePermissionUtils.onRequestPermissionsResult(requestCode, permissions as Array<String>, grantResults)
        }
    }
        fun savePicToAlbum(picPath: String, callback: IMoeSaveToAlbumCallback) {
            MoeAlbumHelper.savePicToAlbum(picPath, callback)
        }
}
