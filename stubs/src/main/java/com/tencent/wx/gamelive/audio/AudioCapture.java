// Stand-in for the media engine's audio capture and mixer: mixes and encodes nothing; the PCM it is handed is dropped.
package com.tencent.wx.gamelive.audio;

import android.content.Context;

import java.nio.ByteBuffer;

public class AudioCapture {
    public void setGameMixFactor(float factor) {
    }

    public void setSampleRate(int sampleRate) {
    }

    public void enablePreprocess(Context context, int flag) {
    }

    public void enableVocalEnhance(boolean enable) {
    }

    public void startCapture(String debugDir) {
    }

    public void stopCapture() {
    }

    public void pauseCapture() {
    }

    public void resumeCapture() {
    }

    public void enableVoiceAudio() {
    }

    public void disableVoiceAudio() {
    }

    public void sendGamePcm(ByteBuffer buffer, int length, int sampleRate, int channel, int bitDepth) {
    }

    public void sendRecordPcm(ByteBuffer buffer, int length, int sampleRate, int channel) {
    }

    public void sendRemotePcm(ByteBuffer buffer, int length, int sampleRate, int channel) {
    }
}
