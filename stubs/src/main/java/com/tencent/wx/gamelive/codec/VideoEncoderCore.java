// Stand-in for the media engine's H.264 encoder core: encodes no picture; it hands its sink SPS/PPS built from the frame size, then Annex-B frames sized by bitrate and fps, keyframes by gop or on request.
package com.tencent.wx.gamelive.codec;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Produces H.264-shaped output whose sizes never depend on picture content, unlike a real encoder:
 * at 1000 kbps and 30 fps each frame is 1000000/8/30 = 4166 bytes, and with gop 2 keyframes fall
 * on frames 0, 60, 120.
 */
public class VideoEncoderCore {
    private final int mWidth;
    private final int mHeight;
    private final int mFps;
    private final int mGop;
    private final IH264DataSink mSink;
    private Surface mInputSurface;
    private int mBitrate;
    private long mFrames;
    private boolean mKeyframeRequested;

    // bitrate in kbps, gop in seconds
    public VideoEncoderCore(int width, int height, int bitrate, int fps, int gop, IH264DataSink sink) {
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate * 1000;
        mFps = Math.max(fps, 1);
        mGop = Math.max(gop, 1);
        mSink = sink;
    }

    public Surface getInputSurface() {
        if (mInputSurface == null)
            mInputSurface = new Surface(new SurfaceTexture(false));
        return mInputSurface;
    }

    void setBitrate(int bps) {
        mBitrate = bps;
    }

    void requestKeyframe() {
        mKeyframeRequested = true;
    }

    void encodeFrame() {
        if (mFrames == 0)
            mSink.onSpsPpsData(nal(0x67, 66, 0, 31, mWidth >> 8, mWidth, mHeight >> 8, mHeight), nal(0x68, 0xce, 0x38, 0x80));
        boolean key = mKeyframeRequested || mFrames % ((long) mGop * mFps) == 0;
        mKeyframeRequested = false;
        byte[] frame = new byte[Math.max(mBitrate / 8 / mFps, 16)];
        Arrays.fill(frame, (byte) 0xff);
        ByteBuffer.wrap(frame).putInt(1).put((byte) (key ? 0x65 : 0x41)).putLong(mFrames);
        mSink.onH264Data(ByteBuffer.wrap(frame), frame.length, mFrames * 1000000L / mFps, key);
        mFrames++;
    }

    void release() {
        if (mInputSurface != null)
            mInputSurface.release();
        mInputSurface = null;
    }

    private static ByteBuffer nal(int... bytes) {
        byte[] nal = new byte[bytes.length + 4];
        nal[3] = 1;
        for (int i = 0; i < bytes.length; i++)
            nal[i + 4] = (byte) bytes[i];
        return ByteBuffer.wrap(nal);
    }
}
