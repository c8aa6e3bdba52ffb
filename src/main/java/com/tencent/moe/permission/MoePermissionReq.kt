/*
 * Pairs the requested permissions with the callback told their outcome; matching uses exact string
 * equality.
 */
package com.tencent.moe.permission

class MoePermissionReq (val permissions: Array<String>, val callback: MoePermissionCallback) {
    fun isTargetPermission(permission: String): Boolean {
        return permissions.contains(permission)
    }
}
