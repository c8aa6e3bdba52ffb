// Stand-in for the media engine's RTMP client: no RTMP handshake or chunks; a plain TCP connection to the URL's host and port gives the connect events, the NAL units it is given are written to it, and a report of what was sent follows each second. Connect events reach the listener on the main looper.
package com.tencent.wx.gamelive.pusher;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class RtmpPusher {
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private String mUrl;
    private OnRtmpPushEvent mListener;
    private Socket mSocket;
    private long mSentBytes;
    private long mSentFrames;
    private long mReportTime;

    /**
     * Only the URL is kept; sdkDir and bitrate are ignored.
     */
    public void init(String url, String sdkDir, int bitrate) {
        mUrl = url;
    }

    public void setOnRtmpPushEvent(OnRtmpPushEvent listener) {
        mListener = listener;
    }

    public void setExtraSetting(String setting) {
    }

    public void startPublish() {
        post(() -> {
            connectEvent(1);
            try {
                URI uri = new URI(mUrl);
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()), 5000);
                mSocket = socket;
                connectEvent(2);
            } catch (Exception e) {
                connectEvent(3);
            }
        });
    }

    public void sendSpsPps(ByteBuffer sps, ByteBuffer pps) {
        send(sps, sps.remaining(), false);
        send(pps, pps.remaining(), false);
    }

    /**
     * pts and isKey are ignored, so the bytes go out with no timestamp or keyframe flag, which an
     * RTMP video message carries.
     */
    public void sendH264VideoData(ByteBuffer data, int size, long pts, boolean isKey) {
        send(data, size, true);
    }

    public void sendSEI(String sei) {
        byte[] payload = sei.getBytes(StandardCharsets.UTF_8);
        // Annex-B SEI unit: start code, NAL header 0x06, then the raw UTF-8 text, without the
        // payload type, size and trailing bits of an H.264 SEI message.
        ByteBuffer nal = ByteBuffer.allocate(payload.length + 5).putInt(1).put((byte) 0x06).put(payload);
        nal.flip();
        send(nal, nal.remaining(), false);
    }

    public void uninit() {
        post(this::close);
        mSender.shutdown();
    }

    private void send(ByteBuffer data, int size, boolean frame) {
        final byte[] bytes = new byte[size];
        data.duplicate().get(bytes);
        post(() -> {
            if (mSocket == null)
                return;
            try {
                mSocket.getOutputStream().write(bytes);
            } catch (IOException e) {
                close();
                connectEvent(3);
                return;
            }
            mSentBytes += size;
            if (frame)
                mSentFrames++;
            long now = System.currentTimeMillis();
            if (now - mReportTime >= 1000) {
                mReportTime = now;
                mListener.onRtmpDataReportEvent("{\"sent_bytes\":" + mSentBytes + ",\"sent_frames\":" + mSentFrames + "}");
            }
        });
    }

    private void close() {
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException ignored) {
        }
        mSocket = null;
    }

    private void connectEvent(int event) {
        mMain.post(() -> mListener.onConnectEvent(event));
    }

    private void post(Runnable task) {
        try {
            mSender.execute(task);
        } catch (RejectedExecutionException ignored) {
            // sent after uninit
        }
    }
}
