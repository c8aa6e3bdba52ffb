/*
 * Wraps a native live-streaming engine: each public method forwards its arguments unchanged to a
 * private native method of matching name, and the native side does all the work. A constructor
 * creates the native object, either from an app id and token or from an existing context handle,
 * and onDestroy releases it. Operations that take a requestId have Callback methods of matching
 * name that also take a requestId, so replies can be matched to calls. The caller registers a
 * Callback through setCallback, which hands it to native code.
 */
package com.tencent.ilinklive.interfaces;

import java.nio.ByteBuffer;

public class IlinkLive {

    /**
     * Builds the native object around an existing context handle, so no app id or token is given
     * here.
     */
    public IlinkLive(long nContextHandle) {
        jniCreateIlinkLive(nContextHandle);
    }

    /**
     * Builds the native object from an app id and token; IlinkliveInstance passes its strParams
     * argument as the token.
     */
    public IlinkLive(String iLinkAPPID, String strToken) {
        jniCreateIlinkLive(iLinkAPPID, strToken);
    }

    /**
     * Releases the native object first and only then clears both handle fields; IlinkliveInstance
     * calls unInit before this.
     */
    public void onDestroy() {
        jniDestroyIlinkLive();
        nativeHandle = 0;
        callbackHandle = 0;
    }

    /**
     * The callback reaches native code typed as Object, so the compiler checks the interface only
     * here.
     */
    public void setCallback(Callback cb) {
        jniSetCallback(cb);
    }

    public boolean isLogined() {
        return jniIsLogined();
    }

    public void appWillEnterForeground() {
        jniAppWillEnterForeground();
    }

    /**
     * The mode value is passed through as is; this class defines no named modes.
     */
    public void changePublishMode(int nMode) {
        jniChangePublishMode(nMode);
    }

    public void cancelAllTask() {
        jniCancelAllTask();
    }

    public void autoLogin(long requestId) {
        jniAutoLogin(requestId);
    }

    public boolean canAutoLogin() {
        return jniCanAutoLogin();
    }

    /**
     * The native side names the first parameter iLiveKitAddr; IlinkliveInstance passes a server
     * URL here, with 0 for the audio size.
     */
    public void init(String optionJsonStr, int nFrameRate, int nSendAuidoKBSize, boolean bIsGrayImage) {
        jniInit(optionJsonStr, nFrameRate, nSendAuidoKBSize, bIsGrayImage);
    }

    /**
     * Width and height describe the picture in picData; the pixel format is left to native code.
     */
    public void sendVideoData(ByteBuffer picData, int nPICWidth, int nPICHeight) {
        jniSendVideoData(picData, nPICWidth, nPICHeight);
    }

    /**
     * bIDR marks a key frame and lPTS is the frame's timestamp; IlinkliveInstance fills them from
     * isKeyFrame and timeStamp.
     */
    public void sendH264VideoData(ByteBuffer h264Data, boolean bIDR, long lPTS){
        jniSendH264VideoData(h264Data, bIDR, lPTS);
    }

    public void sendAudioData(ByteBuffer s16pcmData) {
        jniSendAudioData(s16pcmData);
    }

    public void sendAACAudioData(ByteBuffer aacData) {
        jniSendAACAudioData(aacData);
    }

    /**
     * Progress and the result are reported through onUploadMediaFileProgress and
     * onUploadMediaFileComplete, which take the same kind of requestId.
     */
    public void uploadMediaFile(long requestId, String strParams) {
        jniUploadMediaFile(requestId, strParams);
    }

    /**
     * Identifies the upload by the requestId given to uploadMediaFile.
     */
    public void cancelUploadMediaFile(long requestId) {
        jniCancelUploadMediaFile(requestId);
    }

    public void sendTransferRequest(long requestId, String strParams) {
        jniSendTransferRequest(requestId, strParams);
    }

    public void jsAutoLogin(long requestId) {
        jniJsAutoLogin(requestId);
    }

    public void jsLogout(long requestId) {
        jniJsLogout(requestId);
    }

    public void jsSendAppRequest(long requestId, String strValue) {
        jniJsSendAppRequest(requestId, strValue);
    }

    /**
     * The identity is passed as raw bytes despite its str prefix.
     */
    public void thirdAppLogin(long requestId, byte[] strThirdIdentity, int iThirdAppID) {
        jniThirdAppLogin(requestId, strThirdIdentity, iThirdAppID);
    }

    public void jsThirdAppLogin(long requestId, byte[] strThirdIdentity, int iThirdAppID) {
        jniJsThirdAppLogin(requestId, strThirdIdentity, iThirdAppID);
    }

    /**
     * Both getters return whatever byte array the native layer produces.
     */
    public byte[] getGLVertexData() {return jniGetGLVertexData(); }
    public byte[] getGLFragmentData() {return jniGetGLFragmentData(); }

    public void setExtraSetting(String jsonSetting){jniSetExtraSetting(jsonSetting);}
    public void setAudioSampleRate(int sampleRate){jniSetAudioSampleRate(sampleRate);}

    public void setVideoMaxBitrate(int maxBitrate){jniSetVideoMaxBitrate(maxBitrate);}
    public byte[] getJsBridgeData(){return jniGetJsBridgeData();}
    public byte[] getUserInfo(){return jniGetUserInfo();}
    public void useVRLiveMode(boolean on){jniUseVRLiveMode(on);}
    /**
     * rowBytes is passed apart from the width, so a row in the buffer may be longer than its
     * visible pixels; tightly packed 4-byte RGBA at width 1280 gives 5120. bVFlip asks for the
     * rows to be flipped vertically.
     */
    public void sendRGBAVideoData(ByteBuffer rgbaData, int nPICWidth, int nPICHeight, boolean bVFlip, int rowBytes)
    {
        jniSendRGBAVideoData(rgbaData, nPICWidth, nPICHeight, bVFlip, rowBytes);
    }

    /**
     * Takes the same arguments as sendRGBAVideoData but returns the converted bytes instead of
     * sending them.
     */
    public byte[] rGBAToYUV(ByteBuffer rgbaData, int nPICWidth, int nPICHeight, boolean bVFlip, int rowBytes)
    {
       return jniRGBAToYUV(rgbaData, nPICWidth, nPICHeight, bVFlip, rowBytes);
    }

    public byte[] rGBAToNV12(ByteBuffer rgbaData, int nPICWidth, int nPICHeight, boolean bVFlip, int rowBytes)
    {
        return jniRGBAToNV12(rgbaData, nPICWidth, nPICHeight, bVFlip, rowBytes);
    }

    /**
     * Adds a key-frame flag to the RGBA-style parameters, for data that is already NV12.
     */
    public void sendNV12VideoData(ByteBuffer nv12Data, int nPICWidth, int nPICHeight, boolean bVFlip,
                                 int rowBytes, boolean isKeyFrame)
    {
        jniSendNV12VideoData(nv12Data, nPICWidth, nPICHeight, bVFlip, rowBytes, isKeyFrame);
    }


    /**
     * Undoes init; IlinkliveInstance always calls it before onDestroy.
     */
    public void unInit() {
        jniUnInit();
    }

    /**
     * The log range is given as two int timestamps.
     */
    public void uploadLogfiles(int beginTs, int endTs) { jniUploadLogfiles(beginTs, endTs); }

    /**
     * Implemented by the caller and handed to native code through setCallback; each method reports
     * an event or the end of an operation.
     */
    public interface Callback {
        void onLiveStartEvent();

        void onLiveStopEvent();

        void onAuthorizationExpiredEvent();

        void onSendTransferRequestComplete(long requestId, String strRet);

        void onThirdAppLoginComplete(long requestId, int nCode);

        void onJsAutoLoginComplete(long requestId, String strRet);

        void onJsLogoutComplete(long requestId, String strRet);

        void onJsSendAppRequestComplete(long requestId, String strRet);

        void onJsThirdAppLoginComplete(long requestId, String strRet);

        void onAutoLoginComplete(long requestId, int nCode);

        void onUploadMediaFileComplete(long requestId, String strRet);
        /**
         * Reports progress as completed and total counts for one upload.
         */
        void onUploadMediaFileProgress(long requestId, long nCompleted, long nTotalTobeCompleted);

        void onRtmpReportDataEvent(byte[] bLiveJsonData);

        void onRtmpStateNotifyEvent(int nState);

        void onVideoEncodeAdjustEvent(byte[] bAdjustJsonData);

        void onVideoBitrateAdjustEvent(int nBitrate);

        void onRtmpUrlUpdateEvent(String strLiveJsonData);

        void onRequestUploadLogfilesEvent(byte[] bData);

        void onFinderCreateLiveComplete(long requestId, String strRet);

        void onFinderCloseLiveComplete(long requestId, String strRet);

        void onFinderSetAnchorStatusComplete(long requestId, String strRet);

        void onFinderJoinLiveComplete(long requestId, String strRet);

        void onFinderLivePrepareComplete(long requestId, String strRet);

        void onFinderInitComplete(long requestId, String strRet);
    }


    //------------------------------------------------------Finder相关
    public void finderCreateLive(long requestId, String strParams){
        // Each finder call has a Callback method of matching name, onFinderCreateLiveComplete and
        // so on, that takes a requestId and a result string.
        jniFinderCreateLive(requestId, strParams);
    }

    public void finderCloseLive(long requestId, String strParams){
        jniFinderCloseLive(requestId, strParams);
    }

    public void finderSetAnchorStatus(long requestId, String strParams){
        jniFinderSetAnchorStatus(requestId, strParams);
    }

    public void finderJoinLive(long requestId, String strParams){
        jniFinderJoinLive(requestId, strParams);
    }

    public void finderLivePrepare(long requestId, String strParams){
        jniFinderLivePrepare(requestId, strParams);
    }

    /**
     * The only finder call with no parameter string.
     */
    public void finderInit(long requestId){
        jniFinderInit(requestId);
    }

    public void useGameLiveApi(boolean useGameLiveApi){
        jniUseGameLiveApi(useGameLiveApi);
    }
    //------------------------------------------------------

    private long nativeHandle = 0;
    /**
     * onDestroy zeroes nativeHandle and callbackHandle; no Java method in this class reads them.
     */
    private long callbackHandle = 0;

    /**
     * The two native create overloads match the two constructors.
     */
    private native void jniCreateIlinkLive(String iLinkAPPID, String strToken);

    private native void jniCreateIlinkLive(long nContextHandle);

    private native void jniDestroyIlinkLive();

    private native void jniSetCallback(Object cb);

    private native void jniChangePublishMode(int nMode);

    private native void jniAppWillEnterForeground();

    private native void jniAutoLogin(long requestId);

    private native void jniCancelAllTask();

    private native boolean jniCanAutoLogin();

    private native boolean jniIsLogined();

    /**
     * The first argument arrives as the optionJsonStr value passed to init.
     */
    private native void jniInit(String iLiveKitAddr, int nFrameRate, int nSendAuidoKBSize, boolean bIsGrayImage);

    private native void jniSendVideoData(ByteBuffer picData, int nPICWidth, int nPICHeight);

    private native void jniSendH264VideoData(ByteBuffer h264Data, boolean bIDR, long lPTS);

    private native void jniSendAudioData(ByteBuffer s16pcmData);

    private native void jniSendAACAudioData(ByteBuffer aacData);

    private native void jniUploadMediaFile(long requestId, String strParams);

    private native void jniCancelUploadMediaFile(long requestId);

    private native void jniSendTransferRequest(long requestId, String strParams);

    private native void jniJsAutoLogin(long requestId);

    private native void jniJsLogout(long requestId);

    private native void jniJsSendAppRequest(long requestId, String strValue);

    private native void jniThirdAppLogin(long requestId, byte[] strThirdIdentity, int iThirdAppID);

    private native void jniJsThirdAppLogin(long requestId, byte[] strThirdIdentity, int iThirdAppID);

    private native byte[] jniGetGLVertexData();

    private native byte[] jniGetGLFragmentData();

    private native void jniUnInit();

    private native void jniSetExtraSetting(String jsonSetting);
    private native void jniSetAudioSampleRate(int sampleRate);
    private native void jniSetVideoMaxBitrate(int nBitrate);

    private native byte[] jniGetJsBridgeData();
    private native byte[] jniGetUserInfo();
    private native void jniUseVRLiveMode(boolean turnOn);
    private native void jniSendRGBAVideoData(ByteBuffer rgbaData, int nPICWidth, int nPICHeight, boolean bVFlip, int rowBytes);
    private native byte[] jniRGBAToYUV(ByteBuffer rgbaData, int nPICWidth, int nPICHeight, boolean bVFlip, int rowBytes);
    private native byte[] jniRGBAToNV12(ByteBuffer rgbaData, int nPICWidth, int nPICHeight, boolean bVFlip, int rowBytes);
    private native void jniSendNV12VideoData(ByteBuffer nv12Data, int nPICWidth, int nPICHeight, boolean bVFlip,
                                            int rowBytes, boolean isKeyFrame);
    private native void jniUploadLogfiles(int beginTs, int endTs);

    //------------------------------------------------------Finder相关
    private native void jniFinderCreateLive(long requestId, String strParams);
    private native void jniFinderCloseLive(long requestId, String strParams);
    private native void jniFinderSetAnchorStatus(long requestId, String strParams);
    private native void jniFinderJoinLive(long requestId, String strParams);
    private native void jniFinderLivePrepare(long requestId, String strParams);
    private native void jniFinderInit(long requestId);
    private native void jniUseGameLiveApi(boolean turnOn);
    //------------------------------------------------------
}
