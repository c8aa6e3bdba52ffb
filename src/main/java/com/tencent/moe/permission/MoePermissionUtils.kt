/*
 * Tracks pending permission requests in a shared pool and routes results back to their callbacks.
 * Callers build a request with buildReq, which pools it, then pass it to request. On API 23 and
 * later the Activity asks the user under one fixed code, and onRequestPermissionsResult, fed by
 * MoeFileInstance, answers every pooled request naming each returned permission, then drops those
 * requests. Below API 23, or for an empty list, request answers at once.
 */
package com.tencent.moe.permission

import android.content.pm.PackageManager
import android.os.Build
import com.tencent.moe.file.MoeFileInstance

object MoePermissionUtils {
    /**
     * Requests are compared by identity because MoePermissionReq doesn't override equals, so
     * requests with identical permission lists stay separate entries.
     */
    private val mReqPool: HashSet<MoePermissionReq> = HashSet<MoePermissionReq>()

    /**
     * One code serves every request; results are matched to requests by permission name, not by
     * code.
     */
    private const val REQ_CODE: Int = 9654836

    fun buildReq(permissions: Array<String>, callback: MoePermissionCallback): MoePermissionReq {
        val req = MoePermissionReq(permissions, callback)
        mReqPool.add(req)
        return req
    }

    fun hasPermission(permission: String): Boolean {
        val activity = MoeFileInstance.getContext()
        // Skips the runtime check below API 23.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode != REQ_CODE) {
            return
        }
        if (permissions.isEmpty()) {
            return
        }
        // Removal waits until the loops end, because removing from mReqPool while iterating it
        // would throw ConcurrentModificationException.
        val removePool = HashSet<MoePermissionReq>()
        // A request naming two returned permissions gets a callback for each: a granted READ and a
        // denied WRITE yields onGranted, then onDeny.
        for (i in permissions.indices) {
            val perm: String = permissions[i]
            // grantResults is read at the same index, so it must be at least as long as
            // permissions.
            val state: Int = grantResults[i]
            for (req in mReqPool){
                if(!req.isTargetPermission(perm)){
                    continue
                }
                if(state == PackageManager.PERMISSION_GRANTED){
                    req.callback.onGranted(perm)
                } else {
                    req.callback.onDeny(perm)
                }
                removePool.add(req)
            }
        }
        for (req in removePool){
            mReqPool.remove(req)
        }
    }

    fun request(req: MoePermissionReq) {
        // An empty request is answered with a single onGranted carrying an empty string.
        if (req.permissions.isEmpty()) {
            mReqPool.remove(req)
            req.callback.onGranted("")
            return
        }
        val activity = MoeFileInstance.getContext()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(req.permissions, REQ_CODE)
        } else {
            // Below API 23 every permission was granted at install.
            mReqPool.remove(req)
            req.permissions.forEach { req.callback.onGranted(it) }
        }
    }
}
