/*
 * Connects a WebView page to a live session. The page calls JsCore.invoke with an api name, a
 * request id and a parameter string, and invoke sends the call to the IlinkLive session, to
 * IlinkLiveImpl or to the local image chooser. Completions from the session arrive through the
 * IlinkLive.Callback methods and go back to the page through invockJsapiCallback, keyed by the
 * same request id, while session-wide events go to IlinkLiveImpl. StopJsapiBridge sets m_stopped_,
 * after which page calls are dropped and no script reaches the page. Choosing an image takes two
 * steps, a permission request and then a picker, with the pending request id held in
 * m_choose_image_seq_ between them.
 */
package com.tencent.ilinklive;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import com.tencent.ilink.loguploaderins.manager.IlinkLogUploaderIns;
import com.tencent.ilinklive.interfaces.IlinkLive;
import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.mars.ilink.xlog.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Joins the page and the session: the page's IlinkJSCore calls go to the session with the page's
 * request id, and the session's events and completions come back to IlinkLiveImpl or the page.
 */
public class IlinkLiveJsapiBridge implements IlinkLive.Callback {
    private static final String TAG = "IlinkLiveJsapiBridge";
    static final String SCRIPT_ASSET = "ilink_jsbridge.js";
    /**
     * Prepended to an absolute file path to make a localId, so /x/tmppic/123.jpg becomes
     * LOCAL_URL_PREFIX followed by /x/tmppic/123.jpg.
     */
    static final String LOCAL_URL_PREFIX = "https://ilinklivelocal";
    /**
     * The same code tags both the permission request and the picker activity; both result handlers
     * ignore any other code.
     */
    static final int REQUEST_CHOOSE_IMAGE = 0x1c01;

    private final Context m_context_;
    private final JsCore m_js_core_ = new JsCore();
    /**
     * Volatile because it is read on the thread that runs JavascriptInterface calls and on the
     * threads that deliver session callbacks, while it may be set from another thread.
     */
    private volatile boolean m_stopped_ = false;
    /**
     * Request id of the pending chooseImage, or -1 when none is pending; the result handlers clear
     * it, so a second result for the same request is ignored.
     */
    private long m_choose_image_seq_ = -1;

    public IlinkLiveJsapiBridge(Context context) {
        m_context_ = context;
    }

    public Object GetJsBridge() {
        return m_js_core_;
    }

    public String GetJsbridgeScript() {
        // Reads the whole asset as UTF-8 text. Any failure is logged and gives an empty string, so
        // a missing asset means no bridge script rather than an exception.
        try (InputStream in = m_context_.getAssets().open(SCRIPT_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "read " + SCRIPT_ASSET + " failed: " + e);
            return "";
        }
    }

    public void StopJsapiBridge() {
        // Nothing in this class clears the flag again, so a stopped bridge stays stopped.
        m_stopped_ = true;
    }

    public void invockJsapiCallback(long seq_id, String json) {
        if (!m_stopped_) {
            // The json goes through JSONObject.quote, so the page receives a string literal rather
            // than an object: seq 7 with {"a":1} runs _callback(7,"{\"a\":1}"). The
            // window.IlinkJSBridge&& guard makes the script do nothing when the page has no bridge
            // loaded.
            IlinkLiveImpl.getInstance().InvockJsScript("window.IlinkJSBridge&&IlinkJSBridge._callback(" + seq_id + "," + JSONObject.quote(json) + ")");
        }
    }

    private void answerError(long seq_id, int code, String msg) {
        // Builds the error object by hand and quotes msg, so quotes in the message keep the JSON
        // valid: answerError(5, -1, "unknown api: x") sends {"err_code":-1,"err_msg":"unknown api:
        // x"}.
        invockJsapiCallback(seq_id, "{\"err_code\":" + code + ",\"err_msg\":" + JSONObject.quote(msg) + "}");
    }

    /** The object the page reaches as IlinkJSCore. */
    public class JsCore {
        /**
         * Returns nothing to the page; every answer comes later through invockJsapiCallback, keyed
         * by requestId.
         */
        @JavascriptInterface
        public void invoke(String api, long requestId, String params) {
            IlinkLive live = IlinkliveInstance.getInstance().ilinklive;
            // When the bridge is stopped or there is no session, the call is dropped without any
            // answer, so the page's callback never fires.
            if (m_stopped_ || live == null) {
                return;
            }
            IlinkLiveImpl impl = IlinkLiveImpl.getInstance();
            switch (api) {
                case "autoLogin": live.jsAutoLogin(requestId); break;
                case "logout": live.jsLogout(requestId); break;
                case "sendAppRequest": live.jsSendAppRequest(requestId, params); break;
                case "authorize": impl.OnRequireAuthorize(requestId); break;
                case "uploadMediaFile": live.uploadMediaFile(requestId, params); break;
                case "sendTransferRequest": live.sendTransferRequest(requestId, params); break;
                case "finderInit": live.finderInit(requestId); break;
                case "finderCreateLive": live.finderCreateLive(requestId, params); break;
                case "finderCloseLive": live.finderCloseLive(requestId, params); break;
                case "finderSetAnchorStatus": live.finderSetAnchorStatus(requestId, params); break;
                case "finderJoinLive": live.finderJoinLive(requestId, params); break;
                case "finderLivePrepare": live.finderLivePrepare(requestId, params); break;
                case "chooseImage": chooseImage(requestId); break;
                // These three calls get no callback from this class.
                case "stopPublish": impl.OnPublishStop(); break;
                case "hideWebView": impl.OnRequestHideWebView(); break;
                case "closeWebView": impl.OnRequestCloseWebView(); break;
                // An unknown name is the only case this class answers at once, with err_code -1.
                default: answerError(requestId, -1, "unknown api: " + api);
            }
        }
    }

    private void chooseImage(long seq_id) {
        // A newer chooseImage overwrites the pending id, and the earlier request then gets no
        // answer.
        m_choose_image_seq_ = seq_id;
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (m_context_.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            pickImage();
        } else {
            // The grant result comes back through onReceiveRequestPermissionsResult, which the
            // host must forward.
            IlinkLiveImpl.getInstance().OnRequestPermission(new String[]{permission}, REQUEST_CHOOSE_IMAGE);
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // The picked content comes back through onReceiveActivityResult.
        IlinkLiveImpl.getInstance().OnStartActivityForResult(intent, REQUEST_CHOOSE_IMAGE);
    }

    public void onReceiveRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CHOOSE_IMAGE || m_choose_image_seq_ < 0) {
            return;
        }
        // Only the first entry is checked because a single permission was asked for; an empty
        // array, as after a cancelled dialog, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The pending id is kept so that onReceiveActivityResult can answer it.
            pickImage();
        } else {
            answerError(m_choose_image_seq_, -2, "permission denied");
            m_choose_image_seq_ = -1;
        }
    }

    // A picked image is copied under sdkdir/tmppic and handed to the page as a local url, which
    // IlinkLiveImpl's WebViewClient serves from the file.
    public void onReceiveActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHOOSE_IMAGE || m_choose_image_seq_ < 0) {
            return;
        }
        long seq_id = m_choose_image_seq_;
        // Cleared before the copy, so every outcome below answers the request exactly once.
        m_choose_image_seq_ = -1;
        // Error -3 covers a cancelled picker as well as a result that carries no content uri.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            answerError(seq_id, -3, "canceled");
            return;
        }
        // The name comes from the current time in milliseconds and always ends in .jpg. The tmppic
        // directory must already exist, or opening the stream throws and the page gets -4.
        File file = new File(new File(IlinkLiveImpl.getInstance().getSdkdir(), "tmppic"), System.currentTimeMillis() + ".jpg");
        try (InputStream in = m_context_.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            invockJsapiCallback(seq_id, new JSONObject().put("err_code", 0).put("localId", LOCAL_URL_PREFIX + file.getAbsolutePath()).toString());
        } catch (Exception e) {
            // Any failure to open, read or write reaches the page as -4 with the exception's text.
            answerError(seq_id, -4, e.toString());
        }
    }

    @Override
    public void onLiveStartEvent() {
        IlinkLiveImpl.getInstance().OnLiveStart();
    }

    @Override
    public void onLiveStopEvent() {
        IlinkLiveImpl.getInstance().OnLiveStop();
    }

    @Override
    public void onAuthorizationExpiredEvent() {
        IlinkLiveImpl.getInstance().OnAuthorizationExpiredEvent();
    }

    @Override
    public void onSendTransferRequestComplete(long requestId, String strRet) {
        // The session's result string is passed to the page unchanged; this holds for every
        // …Complete method that carries a requestId and a strRet.
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onThirdAppLoginComplete(long requestId, int nCode) {
        // The request id is not used here; only the code reaches IlinkLiveImpl, with 0 and an
        // empty message.
        IlinkLiveImpl.getInstance().OnLoginComplete(nCode, 0, "");
    }

    @Override
    public void onJsAutoLoginComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onJsLogoutComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onJsSendAppRequestComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onJsThirdAppLoginComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onAutoLoginComplete(long requestId, int nCode) {
        IlinkLiveImpl.getInstance().OnLoginComplete(nCode, 0, "");
    }

    @Override
    public void onUploadMediaFileComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onUploadMediaFileProgress(long requestId, long nCompleted, long nTotalTobeCompleted) {
        if (!m_stopped_) {
            // Progress goes out as an event rather than a callback, so the request's callback
            // stays free for the completion; request 3 at 512 of 2048 sends
            // {requestId:3,completed:512,total:2048}.
            IlinkLiveImpl.getInstance().InvockJsScript("window.IlinkJSBridge&&IlinkJSBridge._event('uploadMediaFileProgress',{requestId:"
                    + requestId + ",completed:" + nCompleted + ",total:" + nTotalTobeCompleted + "})");
        }
    }

    @Override
    public void onRtmpReportDataEvent(byte[] bLiveJsonData) {
        // The report bytes are decoded as UTF-8 before they are passed on.
        IlinkLiveImpl.getInstance().OnRtmpReportDataEvent(new String(bLiveJsonData, StandardCharsets.UTF_8));
    }

    @Override
    public void onRtmpStateNotifyEvent(int nState) {
        IlinkLiveImpl.getInstance().OnRtmpStateNotifyEven(nState);
    }

    @Override
    public void onVideoEncodeAdjustEvent(byte[] bAdjustJsonData) {
        IlinkLiveImpl.getInstance().OnVideoEncodeAdjustEvent(new String(bAdjustJsonData, StandardCharsets.UTF_8));
    }

    @Override
    public void onVideoBitrateAdjustEvent(int nBitrate) {
        IlinkLiveImpl.getInstance().OnVideoBitrateAdjustEvent(nBitrate);
    }

    @Override
    public void onRtmpUrlUpdateEvent(String strLiveJsonData) {
        IlinkLiveImpl.getInstance().OnLiveRtmpUrlUpdate(strLiveJsonData);
    }

    // The session asks for its logs to be sent: the log uploader does it, and the outcome goes to
    // the IlinkLiveCallback.
    @Override
    public void onRequestUploadLogfilesEvent(byte[] bData) {
        int code = 0;
        IlinkLogUploaderIns uploader = new IlinkLogUploaderIns(new IlinkLogUploaderIns(0).createIlinkLogUploaderIns());
        // Only a RuntimeException is caught and turned into code -1; stopUploadLog runs on both
        // paths before IlinkLiveImpl gets the code.
        try {
            uploader.startUploadLog(bData);
        } catch (RuntimeException e) {
            Log.e(TAG, "upload log failed: " + e);
            code = -1;
        }
        uploader.stopUploadLog();
        IlinkLiveImpl.getInstance().OnUploadLogComplete(code);
    }

    @Override
    public void onFinderCreateLiveComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onFinderCloseLiveComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onFinderSetAnchorStatusComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onFinderJoinLiveComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onFinderLivePrepareComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }

    @Override
    public void onFinderInitComplete(long requestId, String strRet) {
        invockJsapiCallback(requestId, strRet);
    }
}
