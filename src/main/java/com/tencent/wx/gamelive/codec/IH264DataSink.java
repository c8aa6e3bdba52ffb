/*
 * Receives encoded H.264 frames with size, timestamp and key-frame flag, plus the SPS and PPS
 * buffers delivered separately.
 */
package com.tencent.wx.gamelive.codec;

import java.nio.ByteBuffer;

public interface IH264DataSink {
    void onH264Data(ByteBuffer h264data, int size, long pts, boolean isKey);

    void onSpsPpsData(ByteBuffer sps, ByteBuffer pps);
}
