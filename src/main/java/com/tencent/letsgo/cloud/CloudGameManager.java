/*
 * Decides whether the game runs in a cloud environment by reading one system property through
 * reflection. A non-empty value means cloud. getSystemProperties catches its own failures and
 * returns "", which isCloudEnv treats as not cloud.
 */
package com.tencent.letsgo.cloud;

import android.text.TextUtils;
import android.util.Log;

import com.evrivel.ue4.UE4;

import java.lang.reflect.Method;

public class CloudGameManager {

    public static boolean isCloudEnv() {
        try {
            Log.i("CloudGame", "isCloudEnv inject");
            String deviceID = getSystemProperties("javaprop.gamematrix.deviceid");
            // TextUtils.isEmpty treats both null and "" as empty.
            boolean result = !TextUtils.isEmpty(deviceID);
            Log.i("CloudGame", "isCloudEnv == " + result);
            return result;
        } catch (Exception e) {
            Log.i("CloudGame", "isCloudEnv error", e);
        }

        // Reached only if the try block throws, and then the method reports a cloud environment.
        return true;
    }

    public static String getSystemProperties(String key) {
        try {
            Log.i("CloudGame", "getSystemProperties inject " + key);
            // android.os.SystemProperties is hidden from the public SDK, so it is loaded by name.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);
            // get is static, so invoke ignores the receiver argument.
            String deviceId = (String) get.invoke(SystemProperties, key);
            Log.i("CloudGame", "deviceId == " + deviceId);
            return deviceId;
        } catch (Exception e) {
            UE4.Log.error("CloudGame :: getDeviceID error , " + e.getMessage());
            e.printStackTrace();
            Log.i("CloudGame", "getSystemProperties error", e);
        }

        // Any reflection failure ends here with an empty string.
        return "";
    }
}
