/*
 * Connects a game to a live-streaming widget and an RTMP push pipeline, through one shared
 * instance. checkSupport runs local device and host-app checks, then asks a server whether the
 * user may go live. loadLiveWebView then initializes IlinkLiveImpl and shows the widget page in a
 * LiveControllerView. A push starts in LIVE_STATE_STARTING through startPublish or onLiveStart,
 * and connect event 2 calls startLive, which builds the renderer and audio capture and moves to
 * LIVE_STATE_LIVING. Encoded H.264 then comes back through onH264Data to the RtmpPusher. Status
 * goes to the page through invokeJs and to the game through ILiveEventDelegate, and most UI work
 * is posted to mContext, which must be an Activity.
 */
package com.tencent.wx.gamelive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.ilinklive.IlinkLiveCallback;
import com.tencent.ilinklive.IlinkLiveImpl;
import com.tencent.mars.ilink.xlog.Log;
import com.tencent.wx.gamelive.audio.AudioCapture;
import com.tencent.wx.gamelive.audio.AudioCollector;
import com.tencent.wx.gamelive.audio.HeadsetPlugObserver;
import com.tencent.wx.gamelive.codec.IH264DataSink;
import com.tencent.wx.gamelive.codec.TextureEncoder;
import com.tencent.wx.gamelive.codec.VideoEncoderCore;
import com.tencent.wx.gamelive.pusher.OnRtmpPushEvent;
import com.tencent.wx.gamelive.pusher.RtmpPusher;
import com.tencent.wx.gamelive.render.TextureRender;
import com.tencent.wx.gamelive.util.DeviceInfo;
import com.tencent.wx.gamelive.util.GameEngineUtils;
import com.tencent.wx.gamelive.util.NetworkUtil;
import com.tencent.wx.gamelive.util.PackageMgrHelper;
import com.tencent.wx.gamelive.view.LiveControllerView;
import com.tencent.wx.gamelive.view.WxGameJsBridge;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IH264DataSink so that the VideoEncoderCore built in prepareEncoderInputSurface, which
 * receives this object, hands its encoded output back here. Implements OnRtmpPushEvent so that the
 * RtmpPusher from prepareRtmpPush, which registers this object, reports connection, bitrate and
 * report events back. Callers reach the single instance through sharedInstance.
 */
public class WXGameLive implements IH264DataSink, OnRtmpPushEvent {
    //check live support result
    public static final int LIVE_SUPPORT = 0;   // support live
    /**
     * Result codes passed to ICheckSupportCallback.onResult by checkSupport, where 0 means every
     * check passed. -1, -3, -4 and -9 are decided locally before any network call. -5, -6, -7 and
     * -8 come only from the server query or its failure.
     */
    public static final int LIVE_UNSUPPORT_SDK_VERSION = -1;  // SDK version does't support
    public static final int LIVE_UNSUPPORT_GL_VERSION = -2;   //GL version does't support
    public static final int LIVE_UNSUPPORT_WX_NOTFOUND = -3; //WX does't install
    public static final int LIVE_UNSUPPORT_WX_VERSION = -4;   //WX ver does't support
    public static final int LIVE_UNSUPPORT_NOT_WHITELIST = -5; //The game is not yet whitelisted for live
    public static final int LIVE_UNSUPPORT_RESP_ERR = -6; //Read Json info err
    public static final int LIVE_UNSUPPORT_JSON_INVALID = -7; //json format invalid!
    public static final int LIVE_UNSUPPORT_NETWORK_ERR = -8; //network error!
    public static final int LIVE_UNSUPPORT_STORAGE_ERR = -9; //read/write err


    public static final int GMAE_ENGINE_TYPE_UNITY = 0;
    public static final int GMAE_ENGINE_TYPE_COCOS = 1;
    public static final int GMAE_ENGINE_TYPE_UE = 2;
    /**
     * Request code startLive uses for the microphone request. onRequestPermissionsResult reports
     * onStartLive(true) on a grant only when the result carries this code.
     */
    private static final int REQUEST_AUDIO_RECORD = 1001;
    /**
     * volatile so that the double-checked locking in sharedInstance publishes a fully constructed
     * object to threads that skip the lock.
     */
    private static volatile WXGameLive mInstance = null;
    private String mSdkDir;
    private String mGameName;
    private String mGameAppId;
    private String mIlinkAppId;
    private String mUserId;
    /**
     * Cast to Activity by nearly every UI path, so it must hold an Activity. It is assigned by
     * checkSupport and startPublish, or filled in by startLive from GameEngineUtils when still
     * null.
     */
    private Context mContext;
    /**
     * Null until the first state change. stopLive treats null like any state that has no active
     * push.
     */
    private LiveState mState;
    private ILiveEventDelegate mLiveEventDelegate;
    private boolean mIsInjected;
    private LiveControllerView mLiveControllerView;
    private WxGameJsBridge mGameJsBridge;
    /**
     * Launch message waiting to reach the widget page. It is injected once in
     * onShouldInterceptRequest and cleared there, and also cleared by stopLive and onDestroy.
     */
    private String mMsgFromWeChat;
    /**
     * Raw body of the checkSupport server response, later injected as supportInfo. While it is
     * non-null, onMessageFromWeChat may open the widget, and invokeJs clears it when a message
     * contains finishLive.
     */
    private String mCheckSupportInfo;
    private String mLiveUrl;
    /**
     * Kept as 1 or 0 because it is injected into the page with %d.
     */
    private int mSupportStartChannelLive = 0;
    private TextureRender mTextureRender = null;
    private TextureEncoder mVideoEncoder = null;
    private VideoEncoderCore mEncoderCore = null;
    private AudioCapture mAudioCapture = null;
    private AudioCollector mAudioCollector = null;
    private RtmpPusher mRtmpPusher = null;
    private HeadsetPlugObserver mHeadsetPlugObserver = null;
    private boolean mIsIlinkInited = false;
    private boolean mIsAudioRecordGranted = false;
    private boolean mIsMute = false;
    private OutputStream mH264File;
    private String mRtmpUrl;

    /**
     * Video settings, with bitrate in kbps. setMediaFormat and setMediaFormatDebug cap them with
     * the MAX_ constants, and init resets them.
     */
    private int mVideoResolution = 720;
    private int mVideoBitrate = 2000;               //kbps
    /**
     * Bitrate last requested by the pusher, in kbps. 0 means nothing has been reported since
     * startLive, and onConnectEvent then never picks status 5.
     */
    private int mTargetVideoBitrate = 0;
    private int mVideoFps = 30;
    private int mGop = 2;

    private float mGameMixFactor = 0.25f;
    /**
     * Audio preprocessing flag. startLive applies it only when it is above 0, and stopLive resets
     * it to 0.
     */
    private int mAudioProcessFlag = 0;
    /**
     * Flag passed to AudioCollector.startAudio whenever the collector starts after the microphone
     * is granted.
     */
    private int mAudioProcessFlagHw = 8;
    private boolean mEnableInnerAudioRecord = false;
    private boolean mEnableInnerAudioAuth = false;
    private int mSampleRate = 16000;
    private int mReadFbo = 0;
    private boolean mSRGB = false;
    private boolean mVocalEnhance = false;
    private boolean mSaveFrame = false;
    private boolean mTestEnv = false;
    /**
     * Set to -1 by startLive, to 0 by each stream report, and increased by each reconnect
     * notification with event 0.
     */
    private int mReconnectCount = -1;

    /**
     * Extra pusher settings stored so that prepareRtmpPush can apply them to a pusher created
     * later. stopLive clears them.
     */
    private String mExtraSettingParam = null;
    /**
     * True when setWebViewFocusable asked for focus while the activity window had none.
     * onWindowFocusChanged applies the request once focus returns.
     */
    private boolean mWebViewRequestFocus;
    /**
     * Task id saved by requireAuthorize and passed back to IlinkLiveImpl in authorizeFinish.
     */
    private long mTaskId = 0;
    private boolean mUseVulkan = false;

    /**
     * Sent by sendGameStatusToH5 as the applicationPause content, formatted as the text "0" or
     * "1".
     */
    private static final int GAME_STATE_FOREGROUD = 0;
    private static final int GAME_STATE_BACKGROUD = 1;

    /**
     * Upper limits only. No lower bound is applied, so zero or negative settings pass through
     * unchanged.
     */
    private static final int MAX_VIDEO_BITRATE = 20000;
    private static final int MAX_VIDEO_RESOLUTION = 1080;
    private static final int MAX_VIDEO_FPS = 60;
    private static final int MAX_GOP = 20;
    private static final float MAX_GAME_MIX_FACTOR = 1.0f;

    /**
     * Double-checked locking. The outer check avoids the lock once the instance exists, and the
     * inner check, under the class lock, stops two racing threads from each creating an instance.
     */
    public static WXGameLive sharedInstance() {
        if (mInstance == null) {
            synchronized (WXGameLive.class) {
                if (mInstance == null) {
                    mInstance = new WXGameLive();
                }
                return mInstance;
            }
        }
        return mInstance;
    }

    /**
     * Initialize the SDK, set the game name and ID.
     *
     * @param gameName   Game Name
     * @param gameAppId  The appid of the game
     * @param ilinkAppId The appid of the game on the ilink platform
     */
    public void init(final String gameName, final String gameAppId, final String ilinkAppId, final boolean useVulkan) {
        android.util.Log.i("WXGameLive", "gameName: " + gameName + "  gameAppId: " + gameAppId + " sdk Version: " + getVersion());
        mGameName = gameName;
        mGameAppId = gameAppId;
        mIlinkAppId = ilinkAppId;
        mUseVulkan = useVulkan;

        // These assignments override earlier media settings, and bitrate becomes 3000 kbps rather
        // than the field's 2000. Call setMediaFormat after init for custom values.
        mVideoResolution = 720;
        mVideoBitrate = 3000;
        mVideoFps = 30;
        mGop = 2;

        // If onMessageFromWeChat arrived before init, the widget opens now. loadLiveWebView posts
        // through mContext as an Activity, so checkSupport or startPublish must already have set
        // it.
        if (mMsgFromWeChat != null) {
            loadLiveWebView();
        }
    }

    /**
     * Determine if the game supports starting the channel
     *
     * @param supported whether supported or not
     */
    public void supportStartChannelLive(boolean supported) {
        mSupportStartChannelLive = supported ? 1 : 0;
    }

    /**
     * Check if supported by SDK, devices and network
     *
     * @param userInfo     JSON data required by the server, expected to contain "renderer" and "openid"
     * @param activityType enum Activity type
     * @param testEnv      the SDK is connected to the test server, {@code false} is formal server
     * @param callback     receives one of the LIVE_* result codes and a message
     */
    public void checkSupport(String userInfo, int activityType, boolean testEnv, ICheckSupportCallback callback) {
        // Resolves the activity for the engine type through GameEngineUtils, then runs the full
        // check with that activity as context.
        Activity activity = GameEngineUtils.getActivity(activityType);
        checkSupport(userInfo, activity, testEnv, callback);
    }

    public void checkSupport(String userInfo, boolean testEnv, ICheckSupportCallback callback) {
        // Uses activity type 0.
        checkSupport(userInfo, 0, testEnv, callback);
    }

    /**
     * Local checks run in a fixed order: storage directory, then OS level (Android P or newer),
     * then the installed version of the com.tencent.mm package. The first failure is reported
     * synchronously and ends the call. Otherwise the result arrives later from the NetworkUtil
     * callback, and the stored context and test flag are reused by the rest of the class.
     */
    @SuppressLint("DefaultLocale")
    public void checkSupport(String userInfo, Context context, boolean testEnv, ICheckSupportCallback callback) {
        mContext = context;
        mTestEnv = testEnv;
        // Captured before the request and sent as 1 or 0, so the query reflects whether a launch
        // message is waiting.
        boolean msgFromWeChat = null != mMsgFromWeChat;

        // Records the SDK version in shared preferences before any check can return.
        registerBuglySdk();

        android.util.Log.i("WXGameLive", "userInfo: " + userInfo);
        int ret = 0;
        String message = "";
        // getSdkDir reads mContext rather than its argument, which is why mContext is assigned
        // above. A null result means external storage is unavailable.
        mSdkDir = getSdkDir(mContext);
        if (mSdkDir == null) {
            ret = LIVE_UNSUPPORT_STORAGE_ERR;
            message = "Storage is not currently available!";
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ret = LIVE_UNSUPPORT_SDK_VERSION;
            message = "System Version does not support!";
        } else {
            String wxVersion = PackageMgrHelper.getAppVersion(mContext, "com.tencent.mm");
            if (null != wxVersion) {
                // Worked examples: "7.0.15" is rejected (7.0 with patch 15 or lower), "7.0.16"
                // passes, "7.1.0" passes because only minor 0 is limited, and "6.9.9" is rejected
                // because major is below 7.
                String[] versionArray = wxVersion.split("\\.");
                int major = Integer.parseInt(versionArray[0]);
                int minor = Integer.parseInt(versionArray[1]);
                int patch = Integer.parseInt(versionArray[2]);
                if (major < 7 || (major == 7 && minor == 0 && patch <= 15)) {
                    ret = LIVE_UNSUPPORT_WX_VERSION;
                    message = "WeChat Version does not support!";
                } else {
                    ret = LIVE_SUPPORT;
                }
            } else {
                ret = LIVE_UNSUPPORT_WX_NOTFOUND;
                message = "WeChat is not installed!";
            }
        }

        if (ret != 0) {
            callback.onResult(ret, message);
            return;
        }

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memInfo);
        // Shifting by 20 converts bytes to MiB; for example, 4294967296 bytes gives 4096.
        long mem = memInfo.totalMem >> 20;

        try {
            // renderer is moved out of userInfo and into deviceInfo via TextureRender, and openid
            // becomes mUserId. If parsing fails, userInfo is sent unchanged and mUserId keeps its
            // previous value.
            JSONObject jsonObject = new JSONObject(userInfo);
            String renderer = jsonObject.getString("renderer");
            mUserId = jsonObject.getString("openid");
            jsonObject.remove("renderer");
            userInfo = jsonObject.toString();
            TextureRender.setRenderer(renderer);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Device description sent alongside userInfo. mem is inserted as a number and the other
        // fields as quoted strings.
        String deviceInfo = String.format("{\"device_name\":\"%s\",\"os_version\":\"Android%s\",\"hardware\":\"%s\",\"mem\":%d,\"renderer\":\"%s\",\"brand\":\"%s\"}",
                DeviceInfo.getDeviceModel(), Build.VERSION.RELEASE, Build.HARDWARE, mem, TextureRender.getRenderer(), DeviceInfo.getDeviceBrand());
        android.util.Log.i("WXGameLive", "deviceInfo: " + deviceInfo);
        NetworkUtil.checkUserLiveStatus(
                new NetworkUtil.NetworkCallback() {
                    public void onFailure() {
                        android.util.Log.i("WXGameLive", "onFailure");
                        callback.onResult(LIVE_UNSUPPORT_NETWORK_ERR, "Network/Server error!");
                    }

                    public void onResponse(String result) {
                        android.util.Log.i("WXGameLive", "onResponse resp: " + result);
                        // Saved before parsing, so even a response that later fails to parse is
                        // kept and injected into the page.
                        mCheckSupportInfo = result;
                        int ret = 0;
                        String message = "";
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int errcode = jsonObject.getInt("errcode");
                            if (errcode == 0) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                boolean isSupport = data.optBoolean("is_whitelist", false);
                                android.util.Log.i("WXGameLive", "testEnv: " + testEnv);
                                String liveUrl;
                                // The test flag chooses which widget URL field to read from data.
                                if (testEnv) {
                                    liveUrl = jsonObject.getJSONObject("data").optString("widget_test_version_url");
                                } else {
                                    liveUrl = jsonObject.getJSONObject("data").optString("widget_url");
                                }
                                // URLs of 8 characters or fewer, including a missing key, leave
                                // mLiveUrl unchanged, so setLiveUrl or the default in
                                // loadLiveWebView still applies.
                                if (liveUrl.length() > 8)
                                    mLiveUrl = liveUrl;

                                // Any errcode of 0 is success only when data.is_whitelist is true;
                                // a missing flag counts as false.
                                ret = isSupport ? 0 : LIVE_UNSUPPORT_NOT_WHITELIST;
                                message = isSupport ? "" : "Not in whitelist!";
                            } else {
                                ret = LIVE_UNSUPPORT_RESP_ERR;
                                message = "Respond is invalid!";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ret = LIVE_UNSUPPORT_JSON_INVALID;
                            message = "Json format is invalid!";
                        }
                        callback.onResult(ret, message);
                    }
                }, userInfo, deviceInfo, testEnv, msgFromWeChat ? 1 : 0);
    }

    /**
     * Set the live URL. URLs of 8 characters or fewer are ignored.
     *
     * @param url The url for live
     */
    public void setLiveUrl(String url) {
        // Same length rule as the server URL. A rejected value keeps the earlier URL, and the log
        // shows the URL in effect.
        if (url.length() > 8)
            mLiveUrl = url;
        Log.i("WXGameLive", "setLiveUrl: " + mLiveUrl);
    }

    /**
     * @param resolution video definition
     * @param bitrate    video bitrate
     * @param fps        frame rate
     * @param gop        gop size
     */
    public void setMediaFormat(int resolution, int bitrate, int fps, int gop, float gameMixFactor, int sampleRate, int processFlag, int readFbo, boolean srgb, boolean vocalEnhance) {
        // Each value is capped, for example resolution 1440 becomes 1080 and bitrate 25000 becomes
        // 20000. Values under the caps are kept as given.
        mVideoResolution = Math.min(resolution, MAX_VIDEO_RESOLUTION);
        mVideoBitrate = Math.min(bitrate, MAX_VIDEO_BITRATE);
        mVideoFps = Math.min(fps, MAX_VIDEO_FPS);
        mGop = Math.min(gop, MAX_GOP);
        mGameMixFactor = Math.min(gameMixFactor, MAX_GAME_MIX_FACTOR);
        mAudioProcessFlag = processFlag;
        mSampleRate = sampleRate;
        mReadFbo = readFbo;
        mSRGB = srgb;
        mVocalEnhance = vocalEnhance;

        // Running components take bits per second, so 3000 kbps is sent as 3000000.
        if (mTextureRender != null)
            mTextureRender.changeBitrate(mVideoBitrate * 1000);
        if (mVideoEncoder != null)
            mVideoEncoder.changeBitrate(mVideoBitrate * 1000);
        // Audio settings apply live only while a capture exists. enablePreprocess gets the flag
        // directly here, even 0, whereas startLive skips it when the flag is 0.
        if (mAudioCapture != null) {
            mAudioCapture.setGameMixFactor(mGameMixFactor);
            mAudioCapture.enablePreprocess(mContext, processFlag);
            mAudioCapture.enableVocalEnhance(mVocalEnhance);
        }
    }

    public void setAudioProcessFlag(int audioProcessFlag) {
        Log.i("WXGameLive", "setAudioProcessFlag: " + audioProcessFlag);
        // Takes effect at the next startLive or live update; stopLive resets it to 0.
        mAudioProcessFlag = audioProcessFlag;
    }

    public void setAudioProcessFlagHw(int audioProcessFlagHw) {
        Log.i("WXGameLive", "setAudioProcessFlagHw: " + audioProcessFlagHw);
        mAudioProcessFlagHw = audioProcessFlagHw;
    }

    public void enableInnerAudioRecord(boolean enable) {
        Log.i("WXGameLive", "enableInnerAudioRecord: " + enable);
        // Read by startLive; an AudioCollector is created only when this is true.
        mEnableInnerAudioRecord = enable;
    }

    public void enableInnerAudioAuth(boolean enable) {
        // When true, a missing microphone permission makes startLive notify the game and show the
        // system request. When false, the missing permission is only reported through
        // onStartLive(false).
        mEnableInnerAudioAuth = enable;
    }

    /**
     * Like setMediaFormat but leaves the processing flags, read-FBO, sRGB and the running audio
     * capture untouched.
     */
    public void setMediaFormatDebug(int resolution, int bitrate, int fps, int gop, int sampleRate, float gameMixFactor) {
        Log.i("WXGameLive", "setMediaFormatDebug resolution: " + resolution + " bitrate: " + bitrate + "  fps: " + fps + "  sampleRate: " + sampleRate + "  gameMixFactor: " + gameMixFactor);
        mVideoResolution = Math.min(resolution, MAX_VIDEO_RESOLUTION);
        mVideoBitrate = Math.min(bitrate, MAX_VIDEO_BITRATE);
        mVideoFps = Math.min(fps, MAX_VIDEO_FPS);
        mGop = Math.min(gop, MAX_GOP);
        mGameMixFactor = Math.min(gameMixFactor, MAX_GAME_MIX_FACTOR);
        mSampleRate = sampleRate;

        if (mTextureRender != null)
            mTextureRender.changeBitrate(mVideoBitrate * 1000);
        if (mVideoEncoder != null)
            mVideoEncoder.changeBitrate(mVideoBitrate * 1000);
    }

    public void setILiveEventDelegate(final ILiveEventDelegate liveEventDelegate) {
        Log.i("WXGameLive", "setILiveEventDelegate : " + liveEventDelegate);
        mLiveEventDelegate = liveEventDelegate;
    }

    /**
     * start Push
     *
     * @param pushUrl rtmp live stream address
     */
    public void startPublish(final String pushUrl) {
        // Takes activity 0 and makes it mContext, so later casts to Activity hold.
        Activity activity = GameEngineUtils.getActivity(0);
        mContext = activity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Same 8-character rule. The pusher is created and started, and the state stays
                // STARTING until connect event 2 leads to startLive.
                if (pushUrl != null && pushUrl.length() > 8) {
                    prepareRtmpPush(pushUrl);
                    mRtmpPusher.startPublish();
                    mState = LiveState.LIVE_STATE_STARTING;
                } else {
                    Toast.makeText(mContext, "请先设置正确的推流地\ufffd?", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * stop publish rtmp stream
     */
    public void stopPublish() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                // The log appender is flushed and closed after stopLive so that its own log lines
                // are written out too.
                stopLive();
                Log.appenderFlush(true);
                Log.appenderClose();
            }
        });
    }

    /**
     * Opens the live widget. A second call is refused while the view exists and ilink is
     * initialized. Otherwise it registers a headset observer, initializes IlinkLiveImpl in test or
     * release mode, installs LiveCallback, then creates the JS bridge and the controller view and
     * loads the page.
     */
    public void loadLiveWebView() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (mLiveControllerView != null && mIsIlinkInited) {
                    if (mLiveEventDelegate != null) {
                        mLiveEventDelegate.onToast("直播挂件已经存在\ufffd?");
                    }
                    return;
                }

                // mSdkDir ends with a slash, so the log directory is .../wxgamelive/ilink;
                // checkSupport must have set mSdkDir.
                String xlogDir = mSdkDir + "ilink";
                mHeadsetPlugObserver = new HeadsetPlugObserver(new HeadsetPlugObserver.HeadsetPlugListener(){
                    @Override
                    public void onHeadsetPlug(int state) {
                        onNotifyHeadsetState(state);
                    }
                }, mContext);
                mHeadsetPlugObserver.registerHeadsetPlugReceiver();

                // Test mode is chosen by the presence of a testEnv directory on storage. It does
                // not depend on mTestEnv, which only affects initXlog.
                String testDir = mSdkDir + "testEnv";
                if (new File(testDir).exists()) {
                    android.util.Log.w("WXGameLive", "Enter Test Env");
                    IlinkLiveImpl.getInstance().initLiveWithDebug(mContext, xlogDir, mIlinkAppId, 1, mUserId);
                    Toast.makeText(mContext, "Test Env", Toast.LENGTH_LONG).show();
                } else {
                    android.util.Log.w("WXGameLive", "Enter Release Env");
                    IlinkLiveImpl.getInstance().initLive(mContext, xlogDir, mIlinkAppId, 1, mUserId);
                }
                IlinkLiveImpl.getInstance().initXlog(mContext, xlogDir, mTestEnv);
                // LiveCallback receives every IlinkLiveImpl event, including push start, close and
                // permission requests.
                IlinkLiveImpl.getInstance().setCallback(new LiveCallback());

                // Set here so that the duplicate check above and the guards in onActivityResult,
                // onRequestPermissionsResult and upLoadXlog see an initialized ilink.
                mIsIlinkInited = true;
                mGameJsBridge = new WxGameJsBridge(mContext.getApplicationContext());
                mLiveControllerView = new LiveControllerView(mContext);
                // Fallback page when neither the server response nor setLiveUrl supplied a URL.
                if (mLiveUrl == null){
                    mLiveUrl = "https://game.weixin.qq.com/cgi-bin/h5/static/ilink_live_widget/web/shipinhao/index.html";
                }
                Log.i("WXGameLive", "mUserId: " + mUserId);
                Log.i("WXGameLive", "LiveUrl: " + mLiveUrl);
                IlinkLiveImpl.getInstance().loadLiveWebView(mLiveControllerView.getWebView(), mLiveUrl);
                // Exposes the bridge object to page scripts under the name WxGameJsBridge.
                mLiveControllerView.getWebView().addJavascriptInterface(mGameJsBridge.getJsBridge(), "WxGameJsBridge");
                mLiveControllerView.show();
            }
        });
    }

    public void lockWebView(Rect rect) {
        if (mLiveControllerView != null) {
            mLiveControllerView.lock(rect);
        }
    }

    public void unlockWebView() {
        if (mLiveControllerView != null) {
            mLiveControllerView.unlock();
        }
    }

    public void setWebViewScrollRange(boolean enable, Rect rect) {
        // Does nothing before the widget exists. enable pushes the given rectangle, and disable
        // pops without using rect.
        if (mLiveControllerView != null) {
            if(enable)
                mLiveControllerView.pushScrollRect(rect);
            else
                mLiveControllerView.popScrollRect();
        }
    }

    /**
     * Ignored until the widget exists. A paused live returns to LIVING, and audio and rendering
     * resume. The page is told the game is in the foreground, and a keyframe is requested so the
     * resumed stream starts with a frame that decodes on its own.
     */
    public void onResume(){
        Log.i("WXGameLive", "onResume");

        if(mLiveControllerView == null)
            return;

        if(mState == LiveState.LIVE_STATE_PAUSE)
            mState = LiveState.LIVE_STATE_LIVING;

        if(mAudioCollector != null){
            mAudioCollector.resumeAudio();
        }

        if(mAudioCapture!=null)
            mAudioCapture.resumeCapture();

        if(mTextureRender != null)
            mTextureRender.resume();

        sendGameStatusToH5(GAME_STATE_FOREGROUD);
        if(mVideoEncoder!=null)
            mVideoEncoder.requestKeyframe(true);
    }

    /**
     * Ignored until the widget exists. The widget loses focusability, a LIVING live moves to
     * PAUSE, audio and rendering pause, and the page is told the game is in the background.
     */
    public void onPause(){
        Log.i("WXGameLive", "onPause");

        if(mLiveControllerView == null)
            return;

        mLiveControllerView.updateViewLayoutFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL);

        if(mState == LiveState.LIVE_STATE_LIVING)
            mState = LiveState.LIVE_STATE_PAUSE;

        if(mAudioCollector != null)
            mAudioCollector.pauseAudio();

        if(mAudioCapture != null)
            mAudioCapture.pauseCapture();

        if (mTextureRender != null)
            mTextureRender.pause();

        sendGameStatusToH5(GAME_STATE_BACKGROUD);
    }

    /**
     * Stops any live first while its components still exist, then releases the headset receiver
     * and IlinkLiveImpl. Clearing the pending message and server info means the next session needs
     * checkSupport again before onMessageFromWeChat can open the widget.
     */
    public void onDestroy(){
        stopLive();
        if (mHeadsetPlugObserver != null)
            mHeadsetPlugObserver.unregisterHeadsetPlugReceiver();

        IlinkLiveImpl.getInstance().uninitLive();
        IlinkLiveImpl.getInstance().uninitXlog();
        mIsIlinkInited = false;

        mMsgFromWeChat = null;
        mCheckSupportInfo = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.i("WXGameLive", "===onActivityResult requestCode: " + requestCode);
        // Activity results started by IlinkLiveImpl through onStartActivityForResult come back
        // here. They are forwarded only while ilink is initialized.
        if(mIsIlinkInited)
            IlinkLiveImpl.getInstance().onReceiveActivityResult(requestCode, resultCode, data);
    }

    private void onShowPermissionDialog() {
        // Tells the game, through onExtraEvent with type micPermission, that the microphone prompt
        // is about to show.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "micPermission");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mLiveEventDelegate != null)
            mLiveEventDelegate.onExtraEvent(jsonObject.toString());
    }

    // asks the game to request a permission
    private void requestPermissions(String permission, int requestCode) {
        // The type requestPermission is neither startChannelLive nor openUrl, so invokeGame
        // delivers this to the game through onExtraEvent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "requestPermission");
            jsonObject.put("permission", permission);
            jsonObject.put("requestCode", requestCode);
            Log.i("WXGameLive", "onRequestPermission: " + jsonObject.toString());
            invokeGame(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Results go to IlinkLiveImpl first. Audio handling follows only while a live owns an
     * AudioCapture.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (!mIsIlinkInited)
            return;

        IlinkLiveImpl.getInstance().onReceiveRequestPermissionsResult(requestCode, permissions, grantResults);
        if(mAudioCapture == null)
            return;

        // ind walks grantResults in step with permissions.
        int ind = 0;
        for(String permission : permissions){
            if(permission.equals(Manifest.permission.RECORD_AUDIO)){
                // A grant starts the collector with the hardware flag and enables voice unless
                // muted. It reports onStartLive(true) only for REQUEST_AUDIO_RECORD, while a
                // denial reports false whatever the request code.
                if(grantResults[ind] == PackageManager.PERMISSION_GRANTED){
                    mIsAudioRecordGranted = true;
                    if(mAudioCollector != null)
                        mAudioCollector.startAudio(mAudioProcessFlagHw);
                    if(!mIsMute)
                        mAudioCapture.enableVoiceAudio();

                    if(requestCode == REQUEST_AUDIO_RECORD){
                        if(mLiveEventDelegate != null)
                            mLiveEventDelegate.onStartLive(true);
                    }
                }else{
                    if(mLiveEventDelegate != null) {
                        mLiveEventDelegate.onStartLive(false);
                    }
                }
            }else if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && requestCode == 7){
                if(grantResults[ind] == PackageManager.PERMISSION_DENIED){
                    if(mLiveEventDelegate != null) {
                        mLiveEventDelegate.onToast("没有获得存储权限哦～\n请到系统设置修改游戏的存储权限吧 ");
                    }
                }
            }

            ind++;
        }
    }

    /**
     * Frame notices reach the encoder only while LIVING, so nothing is encoded during STARTING or
     * PAUSE.
     */
    public void onFrameAvailableSoon(){
        if(mState != LiveState.LIVE_STATE_LIVING)
            return;

        if(mVideoEncoder != null)
            mVideoEncoder.frameAvailableSoon();
    }

    /**
     * Returns false outside LIVING even when a renderer exists, for example while paused. True
     * means the renderer was given the frame, if there was one.
     */
    public boolean onDraw() {
        if(mState != LiveState.LIVE_STATE_LIVING)
            return false;

        if(mTextureRender != null)
            mTextureRender.onDraw();
        return true;
    }

    /**
     * PCM is dropped when no AudioCapture exists, which is outside the span from startLive to
     * stopLive.
     */
    public void sendGamePcm(ByteBuffer buffer, int length, int sampleRate, int channel, int bitDepth){
        if (mAudioCapture != null)
            mAudioCapture.sendGamePcm(buffer, length, sampleRate, channel, bitDepth);
    }

    public void sendRecordPcm(ByteBuffer buffer, int length, int sampleRate, int channel){
        if (mAudioCapture != null)
            mAudioCapture.sendRecordPcm(buffer, length, sampleRate, channel);
    }

    public void sendRemotePcm(ByteBuffer buffer, int length, int sampleRate, int channel){
        if (mAudioCapture != null)
            mAudioCapture.sendRemotePcm(buffer, length, sampleRate, channel);
    }

    /**
     * 开启直播
     */
    private int startLive() {
        // Refuses a second start while LIVING. The normal caller is connect event 2 during
        // STARTING.
        if (mState == LiveState.LIVE_STATE_LIVING) {
            Log.e("WXGameLive", "startLive failed: invalid state. mState: " + mState);
            return -1;
        }

        // Keeps the widget from taking focus or touches outside it, so the game keeps input once
        // streaming begins.
        if (null != mLiveControllerView) {
            mLiveControllerView.updateViewLayoutFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }

        if (mContext == null) {
            mContext = GameEngineUtils.getActivity(0);
        }

        // Clears the previous session's pusher bitrate, so status 5 is not chosen before new
        // bitrate reports arrive.
        mTargetVideoBitrate = 0;
        // On hardware reporting hi3650 the resolution is forced to 540. The field is overwritten,
        // so later lives keep 540 unless the resolution is set again.
        if (Build.HARDWARE.contentEquals("hi3650"))
            mVideoResolution = 540;

        String h264FilePath = null;
        try {
            // A debug directory under mSdkDir turns on saving H.264 to debug.h264. A failure to
            // create the file is only logged, and h264FilePath stays set.
            String debugDir = mSdkDir + "debug";
            if ((new File(debugDir)).exists()) {
                mSaveFrame = true;
                Log.w("WXGameLive", "save A/V frames to files");
            } else {
                mSaveFrame = false;
                Log.w("WXGameLive", "do not save A/V frames to files");
            }
            if (mSaveFrame) {
                h264FilePath = mSdkDir + "debug.h264";
                mH264File = new FileOutputStream(h264FilePath);
                Log.i("WXGameLive", "create video debug file path: " + h264FilePath);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        String encoderLibPath = null;
        // The encoder library path is looked up only on Android O and newer and is null before
        // that. The cast requires the context's class loader to be a BaseDexClassLoader.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ClassLoader loader = mContext.getClassLoader();
            encoderLibPath = ((BaseDexClassLoader) loader).findLibrary("videoEncoder");
        }
        mTextureRender = new TextureRender();
        mTextureRender.start(mVideoResolution, mVideoFps, mVideoBitrate, mGop, mReadFbo, mSRGB, mUseVulkan, encoderLibPath, h264FilePath);

        Log.i("WXGameLive", "startAudioCapture");

        mAudioCapture = new AudioCapture();
        // The collector exists only when enableInnerAudioRecord(true) was called before this
        // start.
        if(mEnableInnerAudioRecord)
            mAudioCollector = new AudioCollector(mContext);

        // Three outcomes: already granted starts audio now; denied earlier with rationale reports
        // failure without asking; never asked either requests the permission or reports failure,
        // depending on mEnableInnerAudioAuth.
        if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Log.i("WXGameLive", Manifest.permission.RECORD_AUDIO + " is granted");
            mIsAudioRecordGranted = true;
            if(mLiveEventDelegate != null)
                mLiveEventDelegate.onStartLive(true);

            if(mAudioCollector != null) {
                mAudioCollector.startAudio(mAudioProcessFlagHw);
            }
            mAudioCapture.enableVoiceAudio();
        }else if(ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext, Manifest.permission.RECORD_AUDIO)){
            Log.i("WXGameLive", Manifest.permission.RECORD_AUDIO + " has denied");
            if(mLiveEventDelegate != null)
                mLiveEventDelegate.onStartLive(false);
        }else{
            if (mEnableInnerAudioAuth) {
                Log.i("WXGameLive", "requestPermissions : " + Manifest.permission.RECORD_AUDIO + " ");
                onShowPermissionDialog();
                // The grant or denial arrives later in onRequestPermissionsResult, which then
                // starts audio.
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_RECORD);
            } else {
                if(mLiveEventDelegate != null)
                    mLiveEventDelegate.onStartLive(false);
            }
        }

        // Capture is configured and started even without the microphone, so game audio can still
        // be mixed. startCapture gets the SDK directory only when debug saving is on.
        mAudioCapture.setGameMixFactor(mGameMixFactor);
        mAudioCapture.setSampleRate(mSampleRate);
        Log.i("WXGameLive", "mAudioProcessFlag: " + mAudioProcessFlag);
        if(mAudioProcessFlag > 0) {
            Log.i("WXGameLive", "enablePreprocess: " + mAudioProcessFlag);
            mAudioCapture.enablePreprocess(mContext, mAudioProcessFlag);
        }
        mAudioCapture.enableVocalEnhance(mVocalEnhance);
        mAudioCapture.startCapture(h264FilePath==null?null:mSdkDir);

        // Set last, so onDraw, onFrameAvailableSoon and the H.264 callbacks begin forwarding only
        // after the renderer and capture exist.
        mState = LiveState.LIVE_STATE_LIVING;
        mReconnectCount = -1;

        return 0;
    }

    /**
     * Later calls return the existing surface and ignore width and height until stopLive clears
     * the core. The first call builds the encoder with the current bitrate, fps and GOP and
     * registers this object as its sink. It returns null if construction throws.
     */
    public Surface prepareEncoderInputSurface(int width, int height){
        if (mEncoderCore != null) {
            return mEncoderCore.getInputSurface();
        }

        try {
            mEncoderCore = new VideoEncoderCore(width, height, mVideoBitrate, mVideoFps, mGop, this);
            mVideoEncoder = new TextureEncoder(mEncoderCore);
            return mEncoderCore.getInputSurface();
        } catch (Exception ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    private int prepareRtmpPush(String rtmpUrl){
        // The pusher takes bits per second and writes under mSdkDir. Any stored extra settings are
        // applied immediately; the method always returns 0.
        mRtmpPusher = new RtmpPusher();
        mRtmpPusher.init(rtmpUrl, mSdkDir, mVideoBitrate * 1000);
        mRtmpPusher.setOnRtmpPushEvent(this);
        if(mExtraSettingParam != null)
            mRtmpPusher.setExtraSetting(mExtraSettingParam);

        return 0;
    }

    /**
     * 停止直播
     */
    private void stopLive() {
        // Only LIVING, PAUSE or STARTING can be stopped. STOPPING is set before teardown so that
        // push callbacks arriving meanwhile return early.
        if (mState != LiveState.LIVE_STATE_LIVING && mState != LiveState.LIVE_STATE_PAUSE && mState != LiveState.LIVE_STATE_STARTING) {
            Log.e("WXGameLive", "stopLive failed: invalid state. mState: " + mState);
            return;
        }

        Log.i("WXGameLive", "stopLive ...");
        mState = LiveState.LIVE_STATE_STOPPING;

        if (mTextureRender != null) {
            mTextureRender.stop();
            mTextureRender.release();
            mTextureRender = null;
        }
        Log.i("WXGameLive", "stopLive -> stop VideoCapture ok");

        if (mAudioCapture != null) {
            mAudioCapture.disableVoiceAudio();
            mAudioCapture.stopCapture();
            mAudioCapture = null;
        }
        Log.i("WXGameLive", "stopLive -> stop AudioCapture ok");

        // stopAudio is called only after a grant, because the collector is started only after one.
        if(mAudioCollector != null) {
            if (mIsAudioRecordGranted)
                mAudioCollector.stopAudio();
            mAudioCollector = null;
        }
        Log.i("WXGameLive", "stopLive -> stop AudioRecord ok");

        // The delegate hears onStopLive before the debug file, encoder and pusher are released.
        mMsgFromWeChat = null;
        if (mLiveEventDelegate != null)
            mLiveEventDelegate.onStopLive();

        if (mH264File != null) {
            try {
                Log.i("WXGameLive", "Finish video record ");
                mH264File.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mH264File = null;
        }

        // Dropping the core as well makes the next prepareEncoderInputSurface build a fresh
        // encoder.
        if(mVideoEncoder != null){
            mVideoEncoder.stopRecording();
            mVideoEncoder = null;
            mEncoderCore = null;
        }

        if(mRtmpPusher != null){
            mRtmpPusher.uninit();
            mRtmpPusher = null;
        }

        mExtraSettingParam = null;
        mEncoderCore = null;
        // The processing flag returns to 0, so the next live runs without preprocessing unless it
        // is set again.
        mAudioProcessFlag = 0;
        mState = LiveState.LIVE_STATE_IDLE;

        Log.appenderFlush(true);
    }

    @Override
    public void onH264Data(ByteBuffer h264data, int size, long pts, boolean isKey) {
        if(mState != LiveState.LIVE_STATE_LIVING)
            return;

        if (mH264File != null) {
            try {
                mH264File.write(h264data.array(), 0, size);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mRtmpPusher != null)
            mRtmpPusher.sendH264VideoData(h264data, size, pts, isKey);
    }

    @Override
    public void onSpsPpsData(ByteBuffer sps, ByteBuffer pps) {
        if(mState != LiveState.LIVE_STATE_LIVING)
            return;

        if (mH264File != null) {
            try {
                mH264File.write(sps.array());
                mH264File.write(pps.array());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (mRtmpPusher != null)
            mRtmpPusher.sendSpsPps(sps, pps);
    }

    // reports push connection state changes to the widget as "push_status"
    @Override
    public void onConnectEvent(int event) {
        Log.i("WXGameLive", "onConnectEvent  event: " + event);
        // Events during or after teardown are dropped, so they cannot restart a live or post
        // status to a closing page.
        if (mState == LiveState.LIVE_STATE_STOPPING || mState == LiveState.LIVE_STATE_IDLE)
            return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "push_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Event 1 is passed through as status 1 only.
        if (event == 1) {
            try {
                jsonObject.put("status", 1);
                Log.i("WXGameLive", "onConnectEvent: " + jsonObject.toString());
                invokeJs(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event == 2) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    // The state is checked on the UI thread, so startLive runs only if the push is
                    // still STARTING. A repeated event 2 while LIVING does not restart capture.
                    if (mState == LiveState.LIVE_STATE_STARTING)
                        startLive();
                }
            });
            try {
                // Status 5 replaces status 2 when the pusher asked for under 80% of the configured
                // bitrate; for example, configured 3000, target 2000 is below 2400, so status 5.
                if (mTargetVideoBitrate > 0 && mTargetVideoBitrate < mVideoBitrate * 0.8)
                    jsonObject.put("status", 5);
                else
                    jsonObject.put("status", 2);
                Log.i("WXGameLive", "onConnectEvent: " + jsonObject.toString());
                invokeJs(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event == 3) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    // Event 3 releases the pusher on the UI thread and reports status 3.
                    if (mRtmpPusher != null) {
                        mRtmpPusher.uninit();
                        mRtmpPusher = null;
                    }
                }
            });
            try {
                jsonObject.put("status", 3);
                Log.i("WXGameLive", "onConnectEvent: " + jsonObject.toString());
                invokeJs(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event == 4) {
            // Event 4 forces keyframes from both renderer and encoder, then reports status 4, or
            // status 5 under the same 80% rule.
            if (mTextureRender != null)
                mTextureRender.forceKeyframe();
            if (mVideoEncoder != null)
                mVideoEncoder.requestKeyframe(true);
            try {
                if (mTargetVideoBitrate > 0 && mTargetVideoBitrate < mVideoBitrate * 0.8)
                    jsonObject.put("status", 5);
                else
                    jsonObject.put("status", 4);
                Log.i("WXGameLive", "onConnectEvent: " + jsonObject.toString());
                invokeJs(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStreamPushEvent(int event, int value) {
        Log.i("WXGameLive", "onStreamPushEvent  event: " + event + " value: " + value);
        if (mState == LiveState.LIVE_STATE_STOPPING || mState == LiveState.LIVE_STATE_IDLE)
            return;

        JSONObject jsonObject = null;
        if(event == 1){
            mTargetVideoBitrate = value / 1000;
            if(mTextureRender != null)
                mTextureRender.changeBitrate(value);
            if(mVideoEncoder != null)
                mVideoEncoder.changeBitrate(value);

            jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "push_status");
                // Unlike onConnectEvent there is no greater-than-zero check; a value of 0 gives
                // target 0, which is below 80%, so status 5.
                if(mTargetVideoBitrate < mVideoBitrate * 0.8)
                    jsonObject.put("status", 5);
                else
                    jsonObject.put("status", 2);

                Log.i("WXGameLive", "onStreamPushEvent: " + jsonObject.toString());
                invokeJs(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sent as an applicationPause message whose content is "0" for foreground or "1" for
     * background.
     */
    private void sendGameStatusToH5(int isBackground) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "applicationPause");
            jsonObject.put("content", String.format(Locale.getDefault(), "%d", isBackground));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        invokeJs(jsonObject.toString());
    }

    public void onWindowFocusChanged(boolean hasFocus){
        // Ignored until ilink is initialized. A pending focus request from setWebViewFocusable is
        // applied when the window regains focus, then cleared.
        if(!mIsIlinkInited)
            return;

        Log.i("WXGameLive", "onWindowFocusChanged: " + hasFocus);
        if(hasFocus && mLiveControllerView!=null){
            Log.i("WXGameLive", "onWindowFocusChanged: " + hasFocus + "  hasWindowFocus: " + ((Activity) mContext).hasWindowFocus());
            if(mWebViewRequestFocus){
                mLiveControllerView.updateViewLayoutFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL);
                mWebViewRequestFocus = false;
            }
        }
    }

    /**
     * Reports are forwarded only while LIVING. type and the current mute flag are added, and the
     * reconnect count is reset to 0.
     */
    @Override
    public void onRtmpDataReportEvent(String rtmpReportJson){
        if(mState != LiveState.LIVE_STATE_LIVING)
            return;

        try {
            JSONObject jsonObject = new JSONObject(rtmpReportJson);
            jsonObject.put("type", "stream_info");
            jsonObject.put("mute", mIsMute);
            Log.i("WXGameLive", "onRtmpDataReportEvent: " + jsonObject.toString());
            invokeJs(jsonObject.toString());

            mReconnectCount = 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getServerConfigInfo() {
        return mCheckSupportInfo;
    }

    /**
     * Handles IlinkLiveImpl events. Several of them post their work to mContext's UI thread, so
     * mContext must be an Activity before ilink starts calling back.
     */
    private class LiveCallback implements IlinkLiveCallback {
        @Override
        public void onLiveRtmpUrlUpdate(final String rtmpurl) {
            Log.i("WXGameLive", "IlinkLiveCallback: onLiveRtmpUrlUpdate: rtmpurl: " + rtmpurl);
            // A new URL prepares a pusher only outside STARTING and LIVING, so an active push is
            // not replaced.
            if (mState != LiveState.LIVE_STATE_STARTING && mState != LiveState.LIVE_STATE_LIVING) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        prepareRtmpPush(rtmpurl);
                    }
                });
            }
        }

        @Override
        public void onLiveStart() {
            Log.i("WXGameLive", "IlinkLiveCallback: onLiveStart");
            // Starts publishing only if a pusher was prepared, for example by onLiveRtmpUrlUpdate,
            // and moves to STARTING. Capture starts later on connect event 2.
            if (mState != LiveState.LIVE_STATE_STARTING && mState != LiveState.LIVE_STATE_LIVING) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        if (mRtmpPusher != null) {
                            mRtmpPusher.startPublish();
                            mState = LiveState.LIVE_STATE_STARTING;
                        }
                    }
                });
            }
        }

        @Override
        public void onLiveStop() {
            Log.i("WXGameLive", "IlinkLiveCallback: onLiveStop");
        }

        @Override
        public void onVideoEncodeAdjustEvent(final String event) {
            Log.i("WXGameLive", "==onVideoEncodeAdjustEvent: " + event);
            try {
                JSONObject jsonObject = new JSONObject(event);
                // Only a true force_keyframe requests a keyframe. A missing key throws and is only
                // logged.
                boolean force_keyframe = jsonObject.getBoolean("force_keyframe");
                if(force_keyframe && mVideoEncoder != null)
                    mVideoEncoder.requestKeyframe(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoBitrateAdjustEvent(final int bitrate) {
            // Converts kbps to bits per second and changes only the encoder, not the renderer.
            if (mVideoEncoder != null) {
                mVideoEncoder.changeBitrate(bitrate * 1000);
            }
        }

        @Override
        public void onRtmpReportDataEvent(String reportJson) {
            // Same handling as onRtmpDataReportEvent for reports coming from IlinkLiveImpl.
            if(mState != LiveState.LIVE_STATE_LIVING)
                return;

            try {
                JSONObject jsonObject = new JSONObject(reportJson);
                jsonObject.put("type", "stream_info");
                jsonObject.put("mute", mIsMute);
                Log.i("WXGameLive", "onRtmpReportDataEvent: " + jsonObject.toString());
                invokeJs(jsonObject.toString());

                mReconnectCount = 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRtmpStateNotifyEvent(int event) {
            // Event 0 asks the encoder for a keyframe and counts a reconnect; nothing happens
            // without an encoder.
            if (mVideoEncoder == null)
                return;

            if (event == 0) {
                mVideoEncoder.requestKeyframe(true);
                mReconnectCount++;
            }
        }

        @Override
        public void onShouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            // Injects the environment script once per page load, on the first request whose URL
            // ends with js. onWebViewPageStarted clears mIsInjected for the next page.
            if (null != webView && !mIsInjected && webResourceRequest.getUrl().toString().endsWith("js")) {
                Activity activity = (Activity) mContext;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        DisplayMetrics dm = new DisplayMetrics();
                        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                        windowManager.getDefaultDisplay().getRealMetrics(dm);
                        // A null message becomes empty, so the page sees an empty string rather
                        // than the text null.
                        if (null == mMsgFromWeChat) {
                            mMsgFromWeChat = "";
                        }

                        // Strings go through toJsStringLiteral so they form valid JS literals; the
                        // window size and the 0 or 1 flag go in as plain integers.
                        String script = String.format("const WxGameJsCoreEnv={};" +
                                        "WxGameJsCoreEnv.gameAppID=%s;" +
                                        "WxGameJsCoreEnv.gameAppName=%s;" +
                                        "WxGameJsCoreEnv.userId=%s;" +
                                        "WxGameJsCoreEnv.windowWidth=%d;" +
                                        "WxGameJsCoreEnv.windowHeight=%d;" +
                                        "WxGameJsCoreEnv.supportInfo=%s;" +
                                        "WxGameJsCoreEnv.msgFromWeChat=%s;" +
                                        "WxGameJsCoreEnv.sdkVersion=%s;" +
                                        "WxGameJsCoreEnv.supportStartChannelLive=%d",
                                toJsStringLiteral(mGameAppId), toJsStringLiteral(mGameName), toJsStringLiteral(mUserId),
                                dm.widthPixels, dm.heightPixels, toJsStringLiteral(mCheckSupportInfo),
                                toJsStringLiteral(mMsgFromWeChat), toJsStringLiteral(getVersion()), mSupportStartChannelLive);
                        Log.i("WXGameLive", "evaluateJavascript:" + script);
                        webView.evaluateJavascript(script, null);
                        // The message is cleared after injection so that one launch message
                        // reaches the page only once.
                        mIsInjected = true;
                        mMsgFromWeChat = null;
                    }
                });
            }
        }

        @Override
        public void onWebViewPageStarted(WebView webView, String url, Bitmap bitmap) {
            mIsInjected = false;
        }

        @Override
        public void onWebViewPageFinished() {
            // Once the page has loaded, evaluates the bridge script, tells the game the widget is
            // loaded, and sends the current headset state so the page starts with it.
            if (null == mLiveControllerView) {
                return;
            }

            Activity activity = (Activity) mContext;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    String jsbridgeScript = mGameJsBridge.getJsbridgeScript("wxgame_bridge.js");
                    if (null != mLiveControllerView.getWebView()) {
                        Log.i("WXGameLive", "onWebViewPageFinished");
                        mLiveControllerView.getWebView().evaluateJavascript(jsbridgeScript, null);
                    }

                    if (mLiveEventDelegate != null)
                        mLiveEventDelegate.onWebViewLoaded();

                    onNotifyHeadsetState(mHeadsetPlugObserver.getHeadsetState());
                }
            });
        }

        @Override
        public void onStartActivityForResult(Intent intent, int requestCode) {
            // Launched from mContext; the result returns through the game's onActivityResult,
            // which forwards it to IlinkLiveImpl.
            Log.i("WXGameLive", "IlinkLiveCallback: onStartActivityForResult");
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        }

        @Override
        public void onPublishStop() {
            Log.i("WXGameLive", "IlinkLiveCallback: onPublishStop");
            // Stops directly on the calling thread, without posting to the UI thread.
            stopLive();
            Log.i("WXGameLive", "onPublishStop end");
        }

        @Override
        public void onRequestHideWebView() {
            Log.i("WXGameLive", "IlinkLiveCallback: onRequestHideWebView");
            if (mLiveControllerView != null) {
                mLiveControllerView.hide(true);
            }
        }

        @Override
        public void onRequestCloseWebView() {
            // The teardown runs later on the UI thread. A LIVING session is fully stopped, while
            // in STARTING only the pusher is released. ilink is uninitialized, the headset
            // receiver removed and the delegate told. The view is dismissed right away on the
            // calling thread.
            Log.i("WXGameLive", "IlinkLiveCallback: onRequestCloseWebView");
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    if (mState == LiveState.LIVE_STATE_LIVING) {
                        stopLive();
                    }else if (mState == LiveState.LIVE_STATE_STARTING && mRtmpPusher != null) {
                        mRtmpPusher.uninit();
                        mRtmpPusher = null;
                    }

                    Log.i("WXGameLive", "IlinkLiveCallback: uninitLive");
                    IlinkLiveImpl.getInstance().uninitLive();
                    Log.i("WXGameLive", "IlinkLiveCallback: uninitLive ok");
                    mIsIlinkInited = false;

                    Log.appenderFlush(true);

                    mHeadsetPlugObserver.unregisterHeadsetPlugReceiver();
                    mHeadsetPlugObserver = null;

                    if (mLiveEventDelegate != null) {
                        mLiveEventDelegate.onWebViewClosed();
                    }
                }
            });

            if (mLiveControllerView != null) {
                mLiveControllerView.dismiss();
                mLiveControllerView = null;
            }

            mIsInjected = false;
        }

        @Override
        public void onLoginComplete(int retCode, int retFlag, String retMsg) {
            Log.i("WXGameLive", "onLoginComplete: " + retCode);
            // The login result sets the state to LOGINED or LOGIN_FAILED and shows a toast.
            if (retCode == 0) {
                Toast.makeText(mContext, "视频号登录成功！", Toast.LENGTH_LONG).show();
                mState = LiveState.LIVE_STATE_LOGINED;
            } else {
                Toast.makeText(mContext, "视频号登录失\ufffd?" + retCode, Toast.LENGTH_LONG).show();
                mState = LiveState.LIVE_STATE_LOGIN_FAILED;
            }
        }

        @Override
        public void onUploadLogComplete(int retCode) {
            Log.i("WXGameLive", "IlinkLiveCallback: onUploadLogComplete");
            // The upload result goes to the page as uploadLogStatus with the result code.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("type", "uploadLogStatus");
                jsonObj.put("code", retCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            invokeJs(jsonObj.toString());
        }

        @Override
        public void onAuthorizationExpiredEvent() {
            invokeJs("{\"type\":\"authorization_expired\"}");
        }

        @Override
        public void requireAuthorize(long taskId){
            // The task id is stored first so that authorizeFinish can return it. When WxApiHelper
            // handles the request, the game is not asked.
            mTaskId = taskId;
            Log.i("WXGameLive", "====requireAuthorize: " + taskId);
            if(WxApiHelper.sharedInstance().channelPermissionAuth())
                return;

            if (mLiveEventDelegate != null)
                mLiveEventDelegate.onRequireAuthorize();
        }

        @Override
        public void onRequestPermission(String[] permissions, int requestCode) {
            Log.i("WXGameLive", "IlinkLiveCallback: onRequestPermission");
            // Only the first permission is forwarded to the game, with the request code.
            requestPermissions(permissions[0], requestCode);

        }
    }

    /**
     * With no widget, the message is stored and the widget opens only if checkSupport has produced
     * server info; the page then receives it through injection. With a widget, it is sent at once
     * as launchFromWeChat.
     */
    public void onMessageFromWeChat(String message) {
        mMsgFromWeChat = message;
        if (mLiveControllerView == null) {
            if (mCheckSupportInfo != null)
                loadLiveWebView();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "launchFromWeChat");
            jsonObject.put("msg", mMsgFromWeChat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        invokeJs(jsonObject.toString());
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone into epoch seconds, and
     * returns 0 when parsing fails.
     */
    public int parseTimeToInt(String time) {
        SimpleDateFormat ps = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long startTime = 0;
        try {
            startTime = ps.parse(time).getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return (int) startTime;
    }

    public void upLoadXlog(String startTime, String endTime) {
        // The log time range is given in epoch seconds. Nothing is uploaded unless ilink is
        // initialized.
        int s = parseTimeToInt(startTime);
        int e = parseTimeToInt(endTime);

        if (mIsIlinkInited)
            IlinkLiveImpl.getInstance().uploadLogfiles(s, e);
    }

    public void invokeJs(final String jsonString) {
        // Any message containing finishLive clears the server info before delivery, even when no
        // widget exists, so the next launch message needs a new checkSupport.
        if (jsonString.contains("finishLive")) {
            mCheckSupportInfo = null;
        }
        if (mLiveControllerView == null)
            return;

        Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // jsonString is placed unquoted as the argument, so it must be a valid JS
                // expression. The typeof guard skips the call until the page defines
                // WxGameJsCoreBridge.
                String jsString = String.format("typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.messageHandler(%s)", jsonString);
                Log.i("WXGameLive", "invokeJs: " + jsonString);
                if (null != mLiveControllerView && mLiveControllerView.getWebView() != null)
                    mLiveControllerView.getWebView().evaluateJavascript(jsString, null);
            }
        });
    }

    /**
     * Routes page messages to the game by type: startChannelLive, openUrl, or anything else
     * through onExtraEvent. Without a delegate, or on malformed JSON or missing required keys,
     * nothing is delivered.
     */
    public void invokeGame(final String jsonString) {
        Log.i("WXGameLive", "invokeGame  param: " + jsonString + "  mLiveEventDelegate: " + mLiveEventDelegate);
        if (mLiveEventDelegate == null)
            return;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String type = jsonObject.getString("type");
            if (type.equals("startChannelLive")) {
                String liveJsonInfo = jsonObject.getString("liveJsonInfo");
                String openID = jsonObject.getString("openID");
                // WxApiHelper is tried first; the delegate gets the whole message only when that
                // returns false.
                if (WxApiHelper.sharedInstance().startChannelLive(liveJsonInfo, openID) == false)
                    mLiveEventDelegate.onStartChannelLive(jsonString);
            } else if (type.equals("openUrl")) {
                String url = jsonObject.getString("url");
                boolean inBrowser = jsonObject.getBoolean("isBrowser");
                // isBrowser is required, while screenType defaults to 1 and isFullScreen to true.
                int screenType = jsonObject.optInt("screenType", 1);
                boolean fullScreen = jsonObject.optBoolean("isFullScreen", true);
                mLiveEventDelegate.onOpenUrl(url, screenType, fullScreen, inBrowser);
            } else {
                mLiveEventDelegate.onExtraEvent(jsonString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onNotifyHeadsetState(int state) {
        // -1 means the caller does not know the state, so the observer is asked.
        if (state == -1 && mHeadsetPlugObserver != null) {
            state = mHeadsetPlugObserver.getHeadsetState();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "headset_state");
            jsonObject.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("WXGameLive", "onHeadsetPlug: " + jsonObject.toString());
        invokeJs(jsonObject.toString());
    }

    public boolean isWidgetExisted() {
        return mLiveControllerView != null;
    }

    public WebView getWebView() {
        if (mLiveControllerView != null)
            return mLiveControllerView.getWebView();
        return null;
    }

    public void setWebViewFocusable(boolean focusable) {
        if (mLiveControllerView == null)
            return;

        // With window focus the widget becomes focusable now. Without it, the widget stays
        // non-focusable until onWindowFocusChanged sees focus, because the request flag stays set.
        // Passing false always removes focusability.
        mWebViewRequestFocus = focusable;
        if (focusable) {
            Log.i("WXGameLive", "setWebViewFocusable: " + focusable + "  hasWindowFocus: " + ((Activity) mContext).hasWindowFocus());
            if ((((Activity) mContext).hasWindowFocus())) {
                mLiveControllerView.updateViewLayoutFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL);
                mWebViewRequestFocus = false;
            } else {
                mLiveControllerView.updateViewLayoutFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }
        } else {
            mLiveControllerView.updateViewLayoutFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
    }

    public void setWebViewSize(int x, int y) {
        if (mLiveControllerView != null)
            mLiveControllerView.setSize(x, y);
    }

    /**
     * The same string is injected as sdkVersion and stored by registerBuglySdk.
     */
    public String getVersion() {
        return "1.3.3.202307111015";
    }

    public String getNativeCaptureLibPath(){
        // Needs mContext set, and its class loader must be a BaseDexClassLoader.
        ClassLoader loader = mContext.getClassLoader();
        return ((BaseDexClassLoader) loader).findLibrary("nativeCapture");
    }

    public boolean audioRecordGranted(){
        return mIsAudioRecordGranted;
    }

    public void muteMic(boolean mute){
        // The mute choice is stored even when no capture exists or the microphone is not granted.
        // onRequestPermissionsResult reads it when enabling voice.
        mIsMute = mute;
        if(mAudioCapture != null && mIsAudioRecordGranted) {
            if (mIsMute)
                mAudioCapture.disableVoiceAudio();
            else
                mAudioCapture.enableVoiceAudio();
        }
    }

    public void authorizeFinish(int errCode, byte[] data){
        // data must be non-null because its length is logged. The foreground notice is sent before
        // finishing the task saved by requireAuthorize.
        Log.i("WXGameLive", "authorizeFinish " + " taskId: " + mTaskId + "  errcode: " + errCode + "  tdi_auth_buffer len: " + data.length);
        IlinkLiveImpl.getInstance().appWillEnterForeground();
        IlinkLiveImpl.getInstance().authorizeFinish(mTaskId, errCode, data);
    }

    public void setExtraSetting(String extraStr){
        // Stored for pushers created later and applied at once to a current one.
        mExtraSettingParam = extraStr;
        if(mRtmpPusher != null)
            mRtmpPusher.setExtraSetting(mExtraSettingParam);
    }

    public void setSEI(String sei){
        byte[] userSei = null;
        try {
            // Invalid Base64 is logged and ignored.
            userSei = Base64.decode(sei, Base64.DEFAULT);
        }catch (IllegalArgumentException illegalArgumentException){
            Log.i("WXGameLive", "invalid sei");
            return;
        }

        // The decoded bytes become text in the platform default charset and are sent only while a
        // pusher exists.
        String utf8sei = new String(userSei);
        if(mRtmpPusher != null){
            mRtmpPusher.sendSEI(utf8sei);
        }
    }

    public void callbackToJs(String data, long callbackId){
        if (null == mLiveControllerView)
            return;

        Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // data is placed unquoted as a JS expression, next to the numeric callback id. The
                // typeof guard avoids errors before the bridge script has loaded.
                String command = String.format("typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.invokeCallbackHandler(%d, %s)", callbackId, data);
                if (null != mLiveControllerView && mLiveControllerView.getWebView() != null)
                    mLiveControllerView.getWebView().evaluateJavascript(command, null);
            }
        });
    }

    private static String toJsStringLiteral(String value) {
        // JSONObject.quote adds quotes and escapes quotes, backslashes and control characters.
        // U+2028 and U+2029 are also escaped, because older JS engines end a string literal at
        // them. A null value becomes the quoted text null.
        return JSONObject.quote(String.valueOf(value))
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    private String getSdkDir(Context context) {
        // Reads mContext, not the argument. Returns null when external storage is unavailable, and
        // the result ends with a slash so names can be appended directly.
        File dir = mContext.getExternalFilesDir(null);
        if (dir == null)
            return null;
        return dir.getAbsolutePath() + "/wxgamelive/";
    }

    private void registerBuglySdk()
    {
        // Writes the current SDK version under a fixed key in private preferences. The write is
        // skipped when the same version is already stored, and "----" stands for no stored value.
        if(mContext == null)
            return;

        String SdkID = "02d4257c3a";
        SharedPreferences userInfo = mContext.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        String version = userInfo.getString(SdkID,"----");
        if(version.equals(getVersion()))
            return;

        SharedPreferences.Editor editor = userInfo.edit();
        editor.putString(SdkID,getVersion());
        editor.commit();
    }

    /**
     * Session states held in mState. Push callbacks, onDraw and the H.264 callbacks check it to
     * decide whether to act.
     */
    enum LiveState {
        LIVE_STATE_IDLE,
        LIVE_STATE_INITED,
        LIVE_STATE_LOGINED,
        LIVE_STATE_LOGIN_FAILED,
        LIVE_STATE_STARTING,
        LIVE_STATE_LIVING,
        LIVE_STATE_PAUSE,
        LIVE_STATE_STOPPING,
        LIVE_STATE_STOPPED,
    }
}
