/*
 * Commands the host gives a live-streaming component. It covers setting up and tearing down the
 * component and its log, and feeding audio as PCM or AAC and video as RGBA frames or H.264. It
 * also takes login and authorization data, Activity and permission results, and bitrate, sample
 * rate and extra settings. setCallback installs the IlinkLiveCallback that reports back.
 */
package com.tencent.ilinklive;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public interface IlinkLiveInterface {
    void initLive(Context context, String sdkdir, String appId, int hardware_camera_publish_mode, String ilinklive_dir);

    void initLiveWithDebug(Context context, String sdkdir, String appId, int hardware_camera_publish_mode, String ilinklive_dir);

    void initXlog(Context context, String sdkdir, boolean writeXlog2Console);

    void loadLiveWebView(WebView view, String url);

    void onReceiveActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Both arrays follow Android's onRequestPermissionsResult contract and are never null.
     */
    void onReceiveRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    void uninitLive();

    void uninitXlog();

    void sendPCMAudioData(ByteBuffer pcm_data);

    void sendAACAudioData(ByteBuffer aac_data);

    /**
     * row_bytes is the byte stride of one row, which may exceed width times four for RGBA.
     */
    void sendRGBAVideoData(ByteBuffer rgba_data, int width, int height, boolean flip, int row_bytes);

    void sendH264VideoData(ByteBuffer h264_data, boolean keyframe, long tick);

    void appWillEnterForeground();

    void autoLogin();

    boolean canAutoLogin();

    void thirdAppLogin(byte[] auth_data);

    void authorizeFinish(long seq_id, int error_code, byte[] auth_data);

    void uploadLogfiles(int start_timestamp, int end_timestamp);

    void setVideoMaxBitrate(int max_bitrate_kbps);

    void setExtraSetting(String extra_setting);

    void setCallback(IlinkLiveCallback callback);

    void flushXlog();

    void setAudioSampleRate(int new_sample_rate);
}
