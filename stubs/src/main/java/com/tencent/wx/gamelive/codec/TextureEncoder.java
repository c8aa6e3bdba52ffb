// Stand-in for the media engine's texture encoder: encodes each signalled frame through the VideoEncoderCore stand-in on the caller's thread.
package com.tencent.wx.gamelive.codec;

public class TextureEncoder {
    private final VideoEncoderCore mCore;

    public TextureEncoder(VideoEncoderCore core) {
        mCore = core;
    }

    public void frameAvailableSoon() {
        mCore.encodeFrame();
    }

    public void changeBitrate(int bps) {
        mCore.setBitrate(bps);
    }

    public void requestKeyframe(boolean now) {
        mCore.requestKeyframe();
    }

    public void stopRecording() {
        mCore.release();
    }
}
