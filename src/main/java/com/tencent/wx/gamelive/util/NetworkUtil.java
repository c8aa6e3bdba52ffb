/*
 * Queries a live-status service with an HTTP POST. checkUserLiveStatus starts a named thread that
 * builds a JSON body from its four value arguments, with testEnv sent as 1 or 0, and posts it to
 * the URL held in a system property. The response body goes to NetworkCallback.onResponse. A bad
 * URL, a network error, a timeout or a status other than 200 goes to onFailure instead. Each call
 * makes exactly one of these two callbacks, and makes it on the worker thread.
 */
package com.tencent.wx.gamelive.util;

import com.tencent.mars.ilink.xlog.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkUtil {
    // The live-status service's address is this system property; nothing is asked while it is unset.
    public static final String STATUS_URL_PROPERTY = "wxgamelive.status_url";

    public interface NetworkCallback {
        void onFailure();

        void onResponse(String result);
    }

    // Posts the request on a thread of its own; the callback runs on that thread.
    public static void checkUserLiveStatus(final NetworkCallback callback, final String userInfo, final String deviceInfo,
                                           final boolean testEnv, final int msgFromWeChat) {
        new Thread(new Runnable() {
            public void run() {
                String result;
                try {
                    JSONObject body = new JSONObject();
                    body.put("user_info", userInfo);
                    body.put("device_info", deviceInfo);
                    body.put("test_env", testEnv ? 1 : 0);
                    body.put("msg_from_wechat", msgFromWeChat);
                    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(STATUS_URL_PROPERTY)).openConnection();
                    // Connecting and reading each time out after 5 seconds; a timeout ends in
                    // onFailure.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    // Turning on output makes HttpURLConnection send the request as a POST.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Only 200 counts as success; any other code, including other 2xx codes, is
                    // thrown and reported through onFailure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new java.io.IOException("HTTP " + connection.getResponseCode());
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; )
                            bytes.write(buffer, 0, n);
                        // The body is decoded as UTF-8 whatever charset the response declares.
                        result = bytes.toString("UTF-8");
                    }
                } catch (Exception e) {
                    Log.e("WXGameLive", "checkUserLiveStatus failed: " + e);
                    callback.onFailure();
                    return;
                }
                // onResponse is called outside the try, so an exception it throws never turns into
                // an onFailure.
                callback.onResponse(result);
            }
        }, "WXGameLiveStatus").start();
    }
}
