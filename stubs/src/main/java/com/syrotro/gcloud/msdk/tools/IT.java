// Stand-in for the msdk core's IT tools: answers to the host's observer, reports as log lines, the host's MSDKConfig.ini, bitmaps and string helpers.
package com.syrotro.gcloud.msdk.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrotro.gcloud.msdk.api.MSDKPlatform;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.core.MSDKInnerCallback;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class IT {
    public static void onPluginRetCallback(int observerId, MSDKRet ret, String seqId) {
        MSDKLog.d("[ " + seqId + " ] observer " + observerId + " <- " + ret);
        MSDKPlatform.Observer observer = MSDKPlatform.getObserver();
        if (observer != null) observer.onPluginRet(observerId, ret, seqId);
    }

    public static void reportPlugin(String version, String name, String pluginVersion, String seqId, String extra) {
        MSDKLog.d("[ " + seqId + " ] report plugin " + name + " " + pluginVersion + " (msdk " + version + ") " + extra);
    }

    public static void reportLog(String name, String seqId, String extraJson) {
        MSDKLog.d("[ " + seqId + " ] report " + name + " " + extraJson);
    }

    public static String getRetMsg(int retCode) {
        switch (retCode) {
            case 0: return "SUCCESS";
            case 2: return "USER_CANCEL";
            case 3: return "SYSTEM_ERROR";
            case 7: return "NOT_SUPPORT";
            case 11: return "INVALID_ARGUMENT";
            case 15: return "NEED_APP_INSTALLED";
            case 17: return "NEED_INITIALIZE";
            case 9999: return "THIRD_ERROR";
            default: return "ERROR";
        }
    }

    /** Reads key=value lines from the host's assets/MSDKConfig.ini. */
    public static String getConfig(String key, String defaultValue) {
        Properties config = new Properties();
        try (InputStream in = MSDKPlatform.getContext().getAssets().open("MSDKConfig.ini")) {
            config.load(in);
        } catch (Exception e) {
            MSDKLog.d("no MSDKConfig.ini: " + e.getMessage());
        }
        return config.getProperty(key, defaultValue).trim();
    }

    public static void queryBitmap(MSDKInnerCallback<HashMap<String, Bitmap>> callback, String path) {
        HashMap<String, Bitmap> bitmaps = new HashMap<>();
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) bitmaps.put(path, bitmap);
        callback.onNotify(bitmaps);
    }

    public static String getJsonString(String json, String key) {
        try {
            return new JSONObject(json).optString(key);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    public static boolean isEmpty(Map<?, ?> map) { return map == null || map.isEmpty(); }

    public static boolean isNonEmpty(String s) { return !isEmpty(s); }

    public static String createSequenceId() { return UUID.randomUUID().toString(); }
}
