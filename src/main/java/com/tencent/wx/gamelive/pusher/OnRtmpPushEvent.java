/*
 * Receives an RTMP pusher's connection states, stream events such as a bitrate change, and its
 * JSON data reports.
 */
package com.tencent.wx.gamelive.pusher;

public interface OnRtmpPushEvent {
    // 1 connecting, 2 connected, 3 failed or broken, 4 reconnected
    void onConnectEvent(int event);

    // event 1: new target bitrate in bps
    void onStreamPushEvent(int event, int value);

    void onRtmpDataReportEvent(String rtmpReportJson);
}
