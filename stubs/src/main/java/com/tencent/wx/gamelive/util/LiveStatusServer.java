// Stand-in for the live-status service that NetworkUtil asks: an HTTP server on 127.0.0.1 that answers from the whitelist of openids and the widget url it is started with.
package com.tencent.wx.gamelive.util;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class LiveStatusServer {
    private final HttpServer mServer;

    // widgetUrl answers requests with test_env 0 as widget_url, those with 1 as widget_test_version_url
    public LiveStatusServer(String widgetUrl, String... whitelist) throws IOException {
        List<String> openids = Arrays.asList(whitelist);
        // Port 0 lets the system choose a free port, so the address is only known through getUrl
        // after construction.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", exchange -> {
            JSONObject answer = new JSONObject();
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                try {
                    JSONObject request = new JSONObject(body.toString("UTF-8"));
                    // A missing field or an unparsable body lands in the catch below as errcode 1,
                    // still sent with status 200.
                    String openid = new JSONObject(request.getString("user_info")).getString("openid");
                    JSONObject data = new JSONObject();
                    data.put("is_whitelist", openids.contains(openid));
                    data.put(request.optInt("test_env") == 1 ? "widget_test_version_url" : "widget_url", widgetUrl);
                    answer.put("errcode", 0).put("data", data);
                } catch (JSONException e) {
                    answer.put("errcode", 1).put("errmsg", "invalid request: " + e.getMessage());
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }
}
