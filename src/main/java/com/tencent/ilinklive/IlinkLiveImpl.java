/*
 * Connects an Android host app to a native live-streaming engine and to a WebView page that drives
 * it. A process-wide singleton loads the native libraries and starts a background handler thread
 * for platform networking. It then registers a JS bridge as the native instance's callback.
 * loadLiveWebView exposes that bridge to the page, injects its bootstrap script after each load,
 * and serves picked images from sdkdir/tmppic through a pseudo host. Engine events come back
 * through the On* methods and reach the host callback when one is set. The send* methods push
 * audio and video buffers straight into the native instance. One of the two init methods must run
 * first, because the bridge it creates is used by the WebView setup and the result relays;
 * uninitLive tears it down.
 */
package com.tencent.ilinklive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.mars.ilink.comm.PlatformComm;
import com.tencent.mars.ilink.xlog.Log;
import com.tencent.mars.ilink.xlog.Xlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Keeps all session state in instance fields of one shared object, so every caller of getInstance
 * sees the same WebView, bridge and callback.
 */
public class IlinkLiveImpl implements IlinkLiveInterface {
    private final String TAG = "IlinkLiveImpl";


    private static final int USE_Inside_Publish = 0;
    private static final int USE_Outside_Publish = 1;
    private static final int USE_Hardware_Camera = 1;
    private static final int  USE_Front_Camera = 2;
    private static final int  USE_Back_Camera = 3;
    /**
     * Holds one of the USE_*_Camera codes and starts as USE_Hardware_Camera; that code has the
     * same value, 1, as USE_Outside_Publish.
     */
    private int m_use_which_camera;
    /**
     * Copy of the mode passed to init, which is also forwarded unchanged to the native instance;
     * it is 0 until init runs.
     */
    private int m_hardware_camera_publish_mode;
    /**
     * While this is null, every On* event is dropped without notice; setCallback can change it at
     * any time, including before init.
     */
    private IlinkLiveCallback m_callback_ = null;
    private Context m_context_;
    /**
     * Makes repeated init calls no-ops, and makes uninitLive and authorizeFinish return early when
     * no session exists.
     */
    private boolean m_isinited_ = false;
    /**
     * Cleared by uninitLive, so later InvockJsScript calls skip posting any script.
     */
    private WebView m_webView_;
    private String m_sdkdir_;
    /**
     * Its looper backs the handler given to PlatformComm; uninitLive quits and joins it.
     */
    private HandlerThread m_task_thread_ = null;

    /**
     * Null before init and after uninitLive, so loadLiveWebView and the activity and permission
     * relays need an active session.
     */
    private IlinkLiveJsapiBridge m_jsapi_bridge_ = null;

    /**
     * The JVM initialises this nested class on the first getInstance call, so the instance is
     * created lazily and only once, with no explicit locking.
     */
    private static class SingletonLoader {
        private static IlinkLiveImpl singletonStatic = new IlinkLiveImpl();
    }

    private Xlog m_xlog;

    public IlinkLiveImpl() {
        m_use_which_camera = USE_Hardware_Camera;
        this.m_hardware_camera_publish_mode = 0;
    }

    public static IlinkLiveImpl getInstance() {
        return SingletonLoader.singletonStatic;
    }

    public Context getContext() {
        return m_context_;
    }

    public String getSdkdir() { return m_sdkdir_; }

    /**
     * Can be called from any thread: the null check runs on the caller's thread, and evaluation is
     * posted to the main looper because WebView calls belong on the UI thread.
     */
    public void InvockJsScript(final String jsscript)
    {
        if (m_webView_ != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If uninitLive clears the field between the post and this run, the
                        // resulting NullPointerException is caught and logged. The script's return
                        // value is discarded because no result callback is given.
                        m_webView_.evaluateJavascript(jsscript, null);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.toString());
                    }
                }
            });
        }
    }


    @Override
    public void initLive(Context context, String sdkdir, String appId, int hardware_camera_publish_mode, String ilinklive_dir) {
        // On a second call the context and sdkdir from the first call are kept and the new
        // arguments are ignored.
        if (m_isinited_) {
            Log.d(TAG,"Already inited!");
            return;
        }

        m_context_ = context;
        m_sdkdir_ = sdkdir;

        // The shared C++ runtime is loaded first and ilink_live last, and both init methods use
        // this same order.
        System.loadLibrary("c++_shared");

        System.loadLibrary("linkid");
        System.loadLibrary("owl");
        System.loadLibrary("ilink_xlog");

        System.loadLibrary("ilink_network");

        System.loadLibrary("private_protobuf");

        System.loadLibrary("ilink_log_uploader");

        System.loadLibrary("ilink_live");

        // The result of mkdirs is ignored, so init goes on even if the Pictures directory can't be
        // created.
        File  picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if(!picDir.exists()){
            picDir.mkdirs();
        }

        m_task_thread_ = new HandlerThread("IlinkThread", Process.THREAD_PRIORITY_BACKGROUND);
        // Must run before getLooper below, which returns null for a thread that hasn't started and
        // otherwise waits until the looper is ready.
        m_task_thread_.start();

        PlatformComm.init(context, new Handler(m_task_thread_.getLooper()));

        // Created before SetIlinkLiveCallback, which registers this bridge as the native
        // instance's event receiver.
        m_jsapi_bridge_ = new IlinkLiveJsapiBridge(context);

        m_hardware_camera_publish_mode = hardware_camera_publish_mode;
        // The false flag, the missing ilink_tdi library and the context-type logging are the only
        // differences from initLiveWithDebug.
        IlinkliveInstance.getInstance().InitIlinkLive(sdkdir, appId, hardware_camera_publish_mode, false, ilinklive_dir);
        IlinkliveInstance.getInstance().SetIlinkLiveCallback(m_jsapi_bridge_);
        m_xlog = new Xlog();
        // A log implementation that is already installed, for example by initXlog, is kept; this
        // Xlog is used only when none is set.
        if (Log.getImpl() == null) {
            Log.setLogImp(m_xlog);
        }

        if (m_context_ instanceof Activity) {
            Log.d(TAG, "context is instanceof activity!");
        } else {
            // Only logs at fatal level; init carries on with a non-Activity context.
            Log.f(TAG, "context is not instanceof activity!");
        }

        // Emptied on every init so that images from an earlier session are not served again; the
        // directory is created first so it always exists for the request interceptor.
        File disktmp = new File(m_sdkdir_, "tmppic");
        if(!disktmp.exists()){
            disktmp.mkdirs();
        }
        deleteFile(disktmp);

        // Set last, so an exception thrown earlier, such as a failed library load, leaves the flag
        // false.
        m_isinited_  = true;
    }

    @Override
    public void initLiveWithDebug(Context context, String sdkdir, String appId, int hardware_camera_publish_mode, String ilinklive_dir) {
        if (m_isinited_) {
            Log.d(TAG,"Already inited!");
            return;
        }

        m_context_ = context;
        m_sdkdir_ = sdkdir;

        System.loadLibrary("c++_shared");

        System.loadLibrary("linkid");
        System.loadLibrary("owl");
        System.loadLibrary("ilink_xlog");

        System.loadLibrary("ilink_network");

        System.loadLibrary("private_protobuf");
        // This library is loaded only on the debug path.
        System.loadLibrary("ilink_tdi");

        System.loadLibrary("ilink_log_uploader");

        System.loadLibrary("ilink_live");

        File  picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if(!picDir.exists()){
            picDir.mkdirs();
        }

        m_task_thread_ = new HandlerThread("IlinkThread", Process.THREAD_PRIORITY_BACKGROUND);
        m_task_thread_.start();

        PlatformComm.init(context, new Handler(m_task_thread_.getLooper()));

        m_jsapi_bridge_ = new IlinkLiveJsapiBridge(context);

        m_hardware_camera_publish_mode = hardware_camera_publish_mode;
        // The true flag selects debug mode in the native instance.
        IlinkliveInstance.getInstance().InitIlinkLive(sdkdir, appId, hardware_camera_publish_mode, true, ilinklive_dir);
        IlinkliveInstance.getInstance().SetIlinkLiveCallback(m_jsapi_bridge_);
        m_xlog = new Xlog();
        if (Log.getImpl() == null) {
            Log.setLogImp(m_xlog);
        }

        File disktmp = new File(m_sdkdir_, "tmppic");
        if(!disktmp.exists()){
            disktmp.mkdirs();
        }
        deleteFile(disktmp);

        m_isinited_  = true;
    }

    @Override
    public void initXlog(Context context, String sdkdir, boolean writeXlog2Console) {
        // Independent of initLive and can run before it. PlatformComm gets a null handler here,
        // and initLive later calls init again with the task thread's handler.
        System.loadLibrary("ilink_xlog");

        PlatformComm.init(context, null);

        if (writeXlog2Console) {
            // Debug level with console output enabled. The other branch starts at INFO level
            // without console output. Both write to sdkdir/logs with the prefix "Logs".
            Xlog.open(false, Log.LEVEL_DEBUG, 0, sdkdir + "/logs", sdkdir + "/logs", "Logs", "1aee6c1d19ac4865e89c8898343c047ba99bd17808567cdb3e5c07b769a52715942a76a0cc54f5311f3bc4a6ac59feb2257f1c05e224b55833bc2ea1ce1eed59");
            Xlog.setConsoleLogOpen(true);
        } else {
            Xlog.open(false, Log.LEVEL_INFO, 0, sdkdir + "/logs", sdkdir + "/logs", "Logs", "1aee6c1d19ac4865e89c8898343c047ba99bd17808567cdb3e5c07b769a52715942a76a0cc54f5311f3bc4a6ac59feb2257f1c05e224b55833bc2ea1ce1eed59");
        }
    }

    // Deletes the files inside the given directory tree; directories themselves are kept.
    private void deleteFile(File file){
        // A path that doesn't exist is ignored.
        if(file.exists()){
            if(file.isFile()){
                file.delete();
            }else if(file.isDirectory()){
                // Recurses into subdirectories. For tmppic/a.jpg and tmppic/sub/b.jpg, both files
                // are deleted while tmppic and sub remain.
                File files[] = file.listFiles();
                for(int i = 0; i < files.length; i++){
                    this.deleteFile(files[i]);
                }
            }
        }
    }


    /**
     * Set at the end of loadLiveWebView and read by onPageFinished, so every later page finish is
     * measured from the same start.
     */
    private long  start_timeStamp;

    @Override
    public void loadLiveWebView(WebView view, String url) {
        // Replaces any earlier view. The page setup below runs again for each call, and the bridge
        // is exposed to page script as window.IlinkJSCore.
        m_webView_ = view;
        WebSettings settings = m_webView_.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        m_webView_.setBackgroundColor(Color.TRANSPARENT);
        m_webView_.addJavascriptInterface(m_jsapi_bridge_.GetJsBridge(), "IlinkJSCore");

        m_webView_.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page, including in-place navigations, so each new
                // document gets the bridge script again.
                if (m_webView_ != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            m_webView_.evaluateJavascript(m_jsapi_bridge_.GetJsbridgeScript(), null);
                        }
                    });
                }

                if (m_callback_ != null) {
                    // The host is notified once the injection is queued, which may be before the
                    // script has run.
                    m_callback_.onWebViewPageFinished();;
                }
                long e_timeStamp = System.currentTimeMillis();
                // For a start of 1000 and a finish at 1850, the cost logged is 850 ms.
                long time = e_timeStamp - start_timeStamp;
                Log.i(TAG, "start timestamp: " + start_timeStamp + ", end timestamp: " + e_timeStamp + ", cost time: " + time);
                System.out.println("start timestamp: " + start_timeStamp + ", end timestamp: " + e_timeStamp + ", cost time: " + time);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (m_callback_ != null) {
                    m_callback_.onWebViewPageStarted(view, url, favicon);
                }
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {
                // The host only observes the request: its return value is ignored, and the
                // response is decided below.
                if (m_callback_ != null) {
                    m_callback_.onShouldInterceptRequest(view, request);
                }
                String url = "";
                // Below Lollipop the url stays empty, so the local-image branch never matches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl().toString();
                } else {
                    url = "";
                }

                Log.i(TAG, "shouldInterceptRequest:" + url);

                // Serve local images requested through the pseudo host from sdkdir/tmppic, where the
                // picked images are copied
                if (url.contains("https://ilinklivelocal")) {
                    String localurl = url.replace("https://ilinklivelocal", "");
                    File file = null;
                    FileInputStream fis = null;
                    String encode = "UTF-8";
                    try {
                        // Canonicalising resolves ".." before the prefix check. For example,
                        // sdkdir/tmppic/../other becomes sdkdir/other, fails the check and falls
                        // through to default loading. The separator suffix means neither tmppic
                        // itself nor a sibling such as tmppic2 matches.
                        file = new File(localurl.trim()).getCanonicalFile();
                        if (file.getPath().startsWith(new File(m_sdkdir_, "tmppic").getCanonicalPath() + File.separator)) {
                            fis = new FileInputStream(file);
                            // Every served file is labelled image/jpg, whatever its real format.
                            return new WebResourceResponse("image/jpg", encode, fis);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reached by non-local requests, by paths outside tmppic, and when an IOException
                // occurs.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Links on the page's own host load in place; other sites open outside the web view
                Uri link = Uri.parse(url);
                // With a page on a.com, a link to a.com/x loads in this view, while a link to
                // b.com goes to ACTION_VIEW. NEW_TASK is added because the view's context may not
                // be an Activity. Returning true means the WebView never handles the navigation
                // itself.
                if (TextUtils.equals(link.getHost(), Uri.parse(view.getUrl()).getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        m_webView_.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to the log under the tag onConsoleMessage.
                Log.d("onConsoleMessage", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d(TAG, "onReceivedTitle: " + title);
            }
        });


        // The cache is cleared on every load, so pages are fetched fresh.
        m_webView_.clearCache(true);
        WebView.setWebContentsDebuggingEnabled(true);

        // An empty url loads the built-in default page with the game live API off. Any other url
        // loads that page with the API on; a null url throws here.
        if (url.isEmpty()) {
            IlinkliveInstance.getInstance().ilinklive.useGameLiveApi(false);
            m_webView_.loadUrl("https://channels.weixin.qq.com/web/pages/extLive");
        } else {
            IlinkliveInstance.getInstance().ilinklive.useGameLiveApi(true);
            m_webView_.loadUrl(url);
        }

        // Recorded after loadUrl returns, so the measured cost starts from the load request.
        start_timeStamp = System.currentTimeMillis();
        Log.i(TAG, "start timestamp: " + start_timeStamp);

    }

    @Override
    public void onReceiveActivityResult(int requestCode, int resultCode, Intent data) {
        // Relays the result to the bridge; this needs an active session, because the bridge is
        // null outside one.
        m_jsapi_bridge_.onReceiveActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onReceiveRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        m_jsapi_bridge_.onReceiveRequestPermissionsResult(requestCode, permissions, grantResults);
    }




    /**
     * Like the other On* methods, it forwards to the host callback only when one is set.
     */
    public void OnLiveStart() {
        if (m_callback_ != null) {
            m_callback_.onLiveStart();
        }
    }

    public void OnLiveStop() {
        if (m_callback_ != null) {
            m_callback_.onLiveStop();
        }
    }

    public void OnLiveRtmpUrlUpdate(String rtmpurl) {
        if (m_callback_ != null) {
            m_callback_.onLiveRtmpUrlUpdate(rtmpurl);
        }
    }

    public void OnRequestCloseWebView() {
        if (m_callback_ != null) {
            m_callback_.onRequestCloseWebView();
        }
    }

    public void OnRequestHideWebView() {
        if (m_callback_ != null) {
            m_callback_.onRequestHideWebView();
        }
    }

    /**
     * All three values are passed to the host unchanged.
     */
    public void OnLoginComplete(int errcode, int liveCreateRet, String protocolRsp) {
        if (m_callback_ != null) {
            m_callback_.onLoginComplete(errcode, liveCreateRet, protocolRsp);
        }
    }

    public void OnPublishStop() {
        if (m_callback_ != null) {
            m_callback_.onPublishStop();
        }
    }

    public void OnVideoBitrateAdjustEvent(int new_target_kbps) {
        if (m_callback_ != null) {
            m_callback_.onVideoBitrateAdjustEvent(new_target_kbps);
        }
    }


    @Override
    public void uninitLive() {

        if (!m_isinited_) {
            return;
        }
        // The flag is cleared first so that repeated calls return early. The bridge is stopped
        // before the thread quits, and the native instance is torn down last. The log
        // implementation is kept until uninitXlog.
        m_isinited_ = false;
        m_webView_ = null;
        m_jsapi_bridge_.StopJsapiBridge();
        m_jsapi_bridge_ = null;
        try {
            // quit discards pending messages, and join waits for the thread to end. If join is
            // interrupted, the error is logged and teardown continues.
            m_task_thread_.quit();
            m_task_thread_.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG, "failed to join thread:"+e);
        }
        m_task_thread_ = null;
        IlinkliveInstance.getInstance().UninitIlinkLive();
        m_xlog = null;
    }

    @Override
    public void uninitXlog() {
        // Flushes before closing so buffered entries are written. The implementation is then
        // cleared so that a later initLive installs a new Xlog.
        Log.appenderFlush(true);
        Log.appenderClose();
        m_xlog = null;
        Log.setLogImp(null);
    }


    @Override
    public void sendPCMAudioData(ByteBuffer pcm_data) {
        // These send methods pass buffers straight to the native instance without checking whether
        // a session is active.
        IlinkliveInstance.getInstance().SendPCMAudioData(pcm_data);
    }

    @Override
    public void sendAACAudioData(ByteBuffer aac_data) {
        IlinkliveInstance.getInstance().SendAACAudioData(aac_data);
    }


    @Override
    public void sendRGBAVideoData(ByteBuffer rgba_data, int width, int height, boolean flip, int row_bytes) {
        IlinkliveInstance.getInstance().SendRGBAVideoData(rgba_data, width, height, flip, row_bytes);
    }


    @Override
    public void sendH264VideoData(ByteBuffer h264_data, boolean keyframe, long tick) {
        IlinkliveInstance.getInstance().SendH264VideoData(h264_data, keyframe, tick);
    }

    @Override
    public void appWillEnterForeground() {
        IlinkliveInstance.getInstance().ilinklive.appWillEnterForeground();
    }

    @Override
    public void autoLogin() {
        // Always passes 0 as the first argument.
        IlinkliveInstance.getInstance().ilinklive.autoLogin(0);
    }

    @Override
    public boolean canAutoLogin() {
        return IlinkliveInstance.getInstance().ilinklive.canAutoLogin();
    }

    @Override
    public void thirdAppLogin(byte[] auth_data) {
        IlinkliveInstance.getInstance().ilinklive.thirdAppLogin(0, auth_data, 0);
    }

    @Override
    public void authorizeFinish(long seq_id, int error_code, byte[] auth_data) {
        // Before init, the authorization result is dropped.
        if (!m_isinited_) {
            return;
        }

        try {
            // A nonzero code is answered directly to the page's pending request with an err_code
            // and err_msg JSON object. Zero continues the login with the same seq_id, so the
            // native side answers that request.
            if (error_code != 0) {
                JSONObject jsonRsp = new JSONObject();
                jsonRsp.put("err_code", error_code);
                jsonRsp.put("err_msg", "wechat authorize failed!");
                m_jsapi_bridge_.invockJsapiCallback(seq_id, jsonRsp.toString());
                return;
            }
            IlinkliveInstance.getInstance().ilinklive.jsThirdAppLogin(seq_id, auth_data, 0);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
    }

    /**
     * The seq_id goes to the host, which returns it to authorizeFinish to complete the matching
     * page request.
     */
    public void OnRequireAuthorize(long seq_id) {
        if (m_callback_ != null) {
            m_callback_.requireAuthorize(seq_id);
        }
    }
    public void OnUploadLogComplete(int ilink_code) {
        if (m_callback_ != null) {
            m_callback_.onUploadLogComplete(ilink_code);
        }
    }


    @Override
    public void uploadLogfiles(int start_timestamp, int end_timestamp) {
        IlinkliveInstance.getInstance().ilinklive.uploadLogfiles(start_timestamp, end_timestamp);
    }

    public void OnAuthorizationExpiredEvent() {
        if (m_callback_ != null) {
            m_callback_.onAuthorizationExpiredEvent();
        }
    }

    public void OnVideoEncodeAdjustEvent(String reason) {
        if (m_callback_ != null) {
            m_callback_.onVideoEncodeAdjustEvent(reason);
        }
    }

    /**
     * Forwards to onRtmpStateNotifyEvent; the method name differs only in this class.
     */
    public void OnRtmpStateNotifyEven(int state) {
        if (m_callback_ != null) {
            m_callback_.onRtmpStateNotifyEvent(state);
        }
    }

    public void OnRtmpReportDataEvent(String data) {
        if (m_callback_ != null) {
            m_callback_.onRtmpReportDataEvent(data);
        }
    }

    @Override
    public void setVideoMaxBitrate(int max_bitrate_kbps) {
        IlinkliveInstance.getInstance().ilinklive.setVideoMaxBitrate(max_bitrate_kbps);
    }

    /**
     * The host starts the activity, and onReceiveActivityResult is the relay that brings its
     * result back to the bridge.
     */
    public void OnStartActivityForResult(Intent intent, int requestCode) {
        if (m_callback_ != null) {
            m_callback_.onStartActivityForResult(intent, requestCode);
        }
    }

    public void OnRequestPermission(String[] permissions, int requestCode) {
        if (m_callback_ != null) {
            m_callback_.onRequestPermission(permissions, requestCode);
        }
    }

    @Override
    public void setExtraSetting(String extra_setting) {
        IlinkliveInstance.getInstance().ilinklive.setExtraSetting(extra_setting);
    }

    @Override
    public void setCallback(IlinkLiveCallback callback) {
        m_callback_ = callback;
    }

    @Override
    public void flushXlog() {
        // Flushes buffered log entries but leaves the log open, unlike uninitXlog.
        Log.appenderFlush(true);
    }

    @Override
    public void setAudioSampleRate(int new_sample_rate) {
        // Forwarded unchanged to the native instance.
        IlinkliveInstance.getInstance().ilinklive.setAudioSampleRate(new_sample_rate);
    }
}
