/*
 * Holds the app's single IlinkLive and the app id it was built for. A lazy singleton provides it.
 * InitIlinkLive tears down any existing engine and builds a new one only when the app id changes,
 * and UninitIlinkLive clears both fields. The send methods do nothing while no engine exists, but
 * SetIlinkLiveCallback requires InitIlinkLive to have run first.
 */
package com.tencent.ilinklive.interfaces;

import java.nio.ByteBuffer;

public class IlinkliveInstance {
    private static final String TAG = "IlinkLiveInstance";

    private IlinkliveInstance() {
    }

    public static IlinkliveInstance getInstance() {
        return SingletonLoader.singletonStatic;
    }


    /**
     * Holder idiom: the JVM creates the instance only when getInstance first touches this class,
     * and class initialization makes that creation thread-safe.
     */
    private static class SingletonLoader {
        private static IlinkliveInstance singletonStatic = new IlinkliveInstance();
    }

    public IlinkLive ilinklive = null;
    /**
     * Matched against the appid argument of InitIlinkLive; UninitIlinkLive resets it along with
     * ilinklive.
     */
    public String ilinkAppid = "";

    public void InitIlinkLive(String serverUrl, String appid, int encodefps, boolean isgray, String strParams) {
        // A repeated app id keeps the current engine even when serverUrl, encodefps, isgray or
        // strParams differ.
        if (ilinkAppid.equals(appid)) {
            return;
        }

        // The old engine is shut down with unInit, then onDestroy, before it is replaced.
        if (ilinklive != null) {
            ilinklive.unInit();
            ilinklive.onDestroy();
            ilinklive = null;
        }

        ilinkAppid = appid;
        ilinklive = new IlinkLive(appid, strParams);
        // The audio size argument is always 0 here.
        ilinklive.init(serverUrl, encodefps, 0, isgray);
    }

    public void UninitIlinkLive() {
        if (ilinklive != null) {
            ilinklive.unInit();
            ilinklive.onDestroy();
            ilinkAppid = "";
            ilinklive = null;
        }
    }

    public void SendPCMAudioData(ByteBuffer data) {
        if (ilinklive != null) {
            ilinklive.sendAudioData(data);
        }
    }

    public void SendAACAudioData(ByteBuffer data) {
        if (ilinklive != null) {
            ilinklive.sendAACAudioData(data);
        }
    }

    public void SendRGBAVideoData(ByteBuffer data, int width, int height, boolean isVFlip, int rowBytes) {
        if (ilinklive != null) {
            ilinklive.sendRGBAVideoData(data, width, height, isVFlip, rowBytes);
        }
    }


    public void SendH264VideoData(ByteBuffer data, boolean isKeyFrame, long timeStamp) {
        if (ilinklive != null) {
            ilinklive.sendH264VideoData(data, isKeyFrame, timeStamp);
        }
    }

    /**
     * Calls ilinklive without a null check, so InitIlinkLive must have run first.
     */
    public void SetIlinkLiveCallback(IlinkLive.Callback cbs) {
        ilinklive.setCallback(cbs);
    }
}
