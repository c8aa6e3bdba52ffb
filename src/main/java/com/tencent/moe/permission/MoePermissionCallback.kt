/*
 * Receives per-permission grant or denial results delivered by MoePermissionUtils.
 */
package com.tencent.moe.permission

interface MoePermissionCallback {
    fun onGranted(permission: String)
    fun onDeny(permission: String)
}
