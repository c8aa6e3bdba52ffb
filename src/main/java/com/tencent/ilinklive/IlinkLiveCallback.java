/*
 * Callbacks that a live-streaming component makes to its host: stream start and stop, RTMP URL and
 * state updates, bitrate and encoder changes, login and authorization results, and log upload
 * completion. The host is also asked to start activities for results, request permissions, close
 * or hide the web view, and handle WebView page and request events.
 */
package com.tencent.ilinklive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public interface IlinkLiveCallback {
    void onLiveStart();

    void onLiveStop();

    void onLiveRtmpUrlUpdate(String rtmpurl);

    void onRequestCloseWebView();

    void onRequestHideWebView();

    void onLoginComplete(int errcode, int liveCreateRet, String protocolRsp);

    void onPublishStop();

    void onVideoBitrateAdjustEvent(int new_target_kbps);

    void onVideoEncodeAdjustEvent(String reason);

    void onRtmpStateNotifyEvent(int state);

    void onRtmpReportDataEvent(String data);

    void onAuthorizationExpiredEvent();

    void requireAuthorize(long seq_id);

    void onUploadLogComplete(int ilink_code);

    void onStartActivityForResult(Intent intent, int requestCode);

    void onRequestPermission(String[] permissions, int requestCode);

    void onWebViewPageStarted(WebView view, String url, Bitmap favicon);

    void onWebViewPageFinished();

    void onShouldInterceptRequest(WebView view, WebResourceRequest request);
}
