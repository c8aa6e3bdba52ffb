/*
 * Handles calls from a WebView page and passes them to the WXGameLive singleton. invoke parses
 * params as a JSON object, maps the api name to a WXGameLive method and always answers through
 * callbackToJs: ret 0 on success, or ret -1 with errMsg for an unknown name or bad JSON.
 * invokeGame hands its JSON straight to the game and sends no answer. getJsbridgeScript reads a
 * script asset as UTF-8 for the host to inject, and gives an empty string when the asset cannot be
 * read.
 */
package com.tencent.wx.gamelive.view;

import android.content.Context;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;

import com.tencent.mars.ilink.xlog.Log;
import com.tencent.wx.gamelive.WXGameLive;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// The page reaches this object as WxGameJsBridge (wxgame_bridge.js wraps it as WxGameJsCoreBridge).
public class WxGameJsBridge {
    private final Context mContext;

    public WxGameJsBridge(Context context) {
        mContext = context;
    }

    public Object getJsBridge() {
        // The bridge itself is the interface object, so every @JavascriptInterface method of this
        // class can be reached from the page.
        return this;
    }

    public String getJsbridgeScript(String assetName) {
        try (InputStream in = mContext.getAssets().open(assetName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            Log.e("WXGameLive", "getJsbridgeScript " + assetName + " failed: " + e);
            return "";
        }
    }

    @JavascriptInterface
    public void invokeGame(String json) {
        WXGameLive.sharedInstance().invokeGame(json);
    }

    // An SDK call from the page; the answer goes back to the page's callback callbackId.
    @JavascriptInterface
    public void invoke(String api, String params, long callbackId) {
        WXGameLive live = WXGameLive.sharedInstance();
        JSONObject result = new JSONObject();
        try {
            // params must be the text of a JSON object; an empty string throws JSONException and
            // is answered with ret -1 and the parser's message.
            JSONObject p = new JSONObject(params);
            // ret is set to 0 before the call, and the default case below overwrites it with -1.
            result.put("ret", 0);
            switch (api) {
                case "lockWebView":
                    live.lockWebView(rect(p));
                    break;
                case "unlockWebView":
                    live.unlockWebView();
                    break;
                case "setWebViewScrollRange":
                    // Passing enable false sends a null rect, so the rect keys are needed only
                    // when it is true, as in
                    // {"enable":true,"left":0,"top":100,"right":720,"bottom":1280}.
                    boolean enable = p.getBoolean("enable");
                    live.setWebViewScrollRange(enable, enable ? rect(p) : null);
                    break;
                case "setWebViewSize":
                    live.setWebViewSize(p.getInt("width"), p.getInt("height"));
                    break;
                case "setWebViewFocusable":
                    live.setWebViewFocusable(p.getBoolean("focusable"));
                    break;
                case "muteMic":
                    live.muteMic(p.getBoolean("mute"));
                    break;
                case "setSEI":
                    live.setSEI(p.getString("sei"));
                    break;
                case "upLoadXlog":
                    live.upLoadXlog(p.getString("startTime"), p.getString("endTime"));
                    break;
                case "getHeadsetState":
                    // Answers ret 0 at once and calls onNotifyHeadsetState(-1); the call itself
                    // returns no state.
                    live.onNotifyHeadsetState(-1);
                    break;
                default:
                    result.put("ret", -1).put("errMsg", "unknown api " + api);
            }
            // The answer is sent after the action returns. A missing or mistyped key also throws
            // JSONException, so muteMic without a mute key is answered with ret -1.
            live.callbackToJs(result.toString(), callbackId);
        } catch (JSONException e) {
            live.callbackToJs("{\"ret\":-1,\"errMsg\":" + JSONObject.quote(e.getMessage()) + "}", callbackId);
        }
    }

    /**
     * All four keys are required and must be ints; a missing one throws JSONException.
     */
    private static Rect rect(JSONObject p) throws JSONException {
        return new Rect(p.getInt("left"), p.getInt("top"), p.getInt("right"), p.getInt("bottom"));
    }
}
