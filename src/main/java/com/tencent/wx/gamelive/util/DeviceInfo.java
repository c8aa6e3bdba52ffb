/*
 * Returns the device model and brand exactly as android.os.Build reports them.
 */
package com.tencent.wx.gamelive.util;

import android.os.Build;

public class DeviceInfo {
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
