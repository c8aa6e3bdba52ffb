// Stand-in for the media engine's renderer: draws nothing; each draw while started asks WXGameLive for the encoder's input surface and signals a frame.
package com.tencent.wx.gamelive.render;

import com.tencent.wx.gamelive.WXGameLive;

public class TextureRender {
    private static String sRenderer = "";
    private int mWidth;
    private int mHeight;
    private boolean mStarted;
    private boolean mPaused;

    public static void setRenderer(String renderer) {
        sRenderer = renderer;
    }

    public static String getRenderer() {
        return sRenderer;
    }

    // resolution is the short side of a 16:9 landscape frame
    public void start(int resolution, int fps, int bitrate, int gop, int readFbo, boolean srgb, boolean useVulkan, String libPath, String h264Path) {
        mWidth = resolution * 16 / 9 / 2 * 2;
        mHeight = resolution;
        mStarted = true;
    }

    public void onDraw() {
        if (!mStarted || mPaused)
            return;
        WXGameLive.sharedInstance().prepareEncoderInputSurface(mWidth, mHeight);
        WXGameLive.sharedInstance().onFrameAvailableSoon();
    }

    // bitrate and keyframes are the encoder's: it gets the same calls
    public void changeBitrate(int bps) {
    }

    public void forceKeyframe() {
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void stop() {
        mStarted = false;
    }

    public void release() {
    }
}
