/*
 * Receives live events from the SDK: toasts, live start and stop, web view load and close,
 * authorization requests, channel-live JSON, url opening requests and extra JSON events.
 */
package com.tencent.wx.gamelive;

public interface ILiveEventDelegate {
    void onToast(String message);

    void onStartLive(boolean success);

    void onStopLive();

    void onWebViewLoaded();

    void onWebViewClosed();

    void onRequireAuthorize();

    void onStartChannelLive(String json);

    void onOpenUrl(String url, int screenType, boolean isFullScreen, boolean isBrowser);

    void onExtraEvent(String json);
}
