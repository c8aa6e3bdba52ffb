/*
 * Robolectric tests for IlinkLiveImpl, the singleton that connects a native session held in
 * IlinkliveInstance to a WebView page and to an IlinkLiveCallback. Tests drive the impl directly,
 * or through the IlinkJSCore object that loadLiveWebView registers on the page. They then check
 * two records: the callback calls captured into events, and the scripts sent to the page into
 * scripts. A page request is answered by a script that passes the request seq and a JSON string to
 * the page bridge's callback, which answer unpacks. tearDown ends the session and logging and
 * clears the callback, because the singleton outlives each test.
 */
package com.tencent.ilinklive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.ilinklive.interfaces.IlinkLive;
import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.mars.ilink.xlog.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IlinkLiveImplTest {
    /**
     * Opening text of every script that completes a page request; the seq, a comma, a quoted JSON
     * string and a closing parenthesis follow.
     */
    private static final String CALLBACK = "window.IlinkJSBridge&&IlinkJSBridge._callback(";
    /**
     * Shared across tests, so state left by one test is seen by the next unless tearDown resets
     * it.
     */
    private final IlinkLiveImpl impl = IlinkLiveImpl.getInstance();
    private final List<String> events = new ArrayList<>();
    private final List<String> scripts = new ArrayList<>();
    private Activity activity;
    private File sdkdir;
    private WebView webView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdkdir = new File(activity.getCacheDir(), "ilink");
        // Records each script instead of running it, so tests can read exactly what was sent to
        // the page.
        webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                scripts.add(script);
            }
        };
        // Set before any init, so every callback from the first call on is recorded.
        impl.setCallback(recorder(IlinkLiveCallback.class, events));
    }

    @After
    public void tearDown() {
        impl.uninitLive();
        impl.uninitXlog();
        impl.setCallback(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, List<String> into) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> {
                    into.add(m.getName() + (a == null ? "" : Arrays.deepToString(a)));
                    return null;
                });
    }

    private static WebResourceRequest request(String url) {
        // Answers only getUrl; every other method of the request returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /**
     * Starts a session, loads url, and returns the object registered as IlinkJSCore so tests can
     * call it as page code would.
     */
    private IlinkLiveJsapiBridge.JsCore startPage(String url) {
        impl.initLive(activity, sdkdir.getPath(), "app1", 1, "user1");
        impl.loadLiveWebView(webView, url);
        return (IlinkLiveJsapiBridge.JsCore) shadowOf(webView).getJavascriptInterface("IlinkJSCore");
    }

    // The page's answer in the last script, which must be the completion of the request seq.
    private JSONObject answer(long seq) throws Exception {
        // Strips CALLBACK and the final parenthesis, then wraps the rest, seq plus quoted JSON, in
        // brackets so it parses as a two-element array. Element 1 is then parsed as the answer
        // object.
        String script = lastScript();
        assertTrue(script.startsWith(CALLBACK + seq + ","));
        return new JSONObject(new JSONArray("[" + script.substring(CALLBACK.length(), script.length() - 1) + "]").getString(1));
    }

    private String lastScript() {
        // Idles the main looper first, since answers may be posted there rather than sent at once.
        shadowOf(Looper.getMainLooper()).idle();
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void initLiveMakesOneSessionAndUninitLiveEndsIt() throws Exception {
        // A file left over in tmppic. initLive must delete it but keep the directory.
        File stale = new File(sdkdir, "tmppic/old.jpg");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());

        impl.initLive(activity, sdkdir.getPath(), "app1", 1, "user1");
        IlinkLive session = IlinkliveInstance.getInstance().ilinklive;
        assertNotNull(session);
        assertTrue(session.canAutoLogin());
        assertFalse(stale.exists());
        assertTrue(stale.getParentFile().isDirectory());

        // A second init while a session exists keeps the same session and the first app id; app2
        // is ignored.
        impl.initLiveWithDebug(activity, sdkdir.getPath(), "app2", 1, "user1");
        assertSame(session, IlinkliveInstance.getInstance().ilinklive);
        assertEquals("app1", IlinkliveInstance.getInstance().ilinkAppid);

        // uninitLive clears the session and resets the app id to the empty string.
        impl.uninitLive();
        assertNull(IlinkliveInstance.getInstance().ilinklive);
        assertEquals("", IlinkliveInstance.getInstance().ilinkAppid);
    }

    @Test
    public void xlogWritesUnderSdkdirOnFlushAtItsLevel() throws Exception {
        impl.initLive(activity, sdkdir.getPath(), "app1", 1, "user1");
        // Called after initLive. Log lines reach sdkdir/logs on flush. With these arguments the
        // info line is kept and the debug line is filtered out.
        impl.initXlog(activity, sdkdir.getPath(), false);
        Log.i("IlinkTest", "kept line");
        Log.d("IlinkTest", "debug line");
        impl.flushXlog();

        File[] logs = new File(sdkdir, "logs").listFiles();
        String text = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(text.contains("[I]") && text.contains("kept line"));
        assertFalse(text.contains("debug line"));
        impl.uninitXlog();
        // uninitXlog removes the log implementation, leaving Log.getImpl null.
        assertNull(Log.getImpl());
    }

    @Test
    public void loadLiveWebViewPutsBridgeOnDefaultPageAndKeepsLinksInPlace() {
        impl.initLive(activity.getApplication(), sdkdir.getPath(), "app1", 1, "user1");
        // An empty url loads the default page, with JavaScript enabled and IlinkJSCore attached.
        impl.loadLiveWebView(webView, "");
        ShadowWebView page = shadowOf(webView);
        assertNotNull(page.getJavascriptInterface("IlinkJSCore"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://channels.weixin.qq.com/web/pages/extLive", page.getLastLoadedUrl());

        WebViewClient client = page.getWebViewClient();
        // Finishing the page injects the bridge script and reports onWebViewPageFinished.
        client.onPageFinished(webView, page.getLastLoadedUrl());
        assertTrue(lastScript().contains("window.IlinkJSBridge = {"));
        assertEquals(Arrays.asList("onWebViewPageFinished"), events);

        // Both links are claimed by returning true. One on the default page's host loads in the
        // same WebView. The other is not loaded there but is started as an activity whose data is
        // the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://channels.weixin.qq.com/web/pages/next"));
        assertEquals("https://channels.weixin.qq.com/web/pages/next", page.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/other"));
        assertEquals("https://channels.weixin.qq.com/web/pages/next", page.getLastLoadedUrl());
        assertEquals(Uri.parse("https://127.0.0.1/other"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void localImageUrlIsServedFromTheFile() throws Exception {
        startPage("https://127.0.0.1/widget");
        File image = new File(sdkdir, "tmppic/a.jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A URL made of the local prefix and an absolute path under sdkdir/tmppic is answered from
        // that file as image/jpg. A missing file, a file elsewhere under sdkdir and an ordinary
        // URL all return null, so the WebView loads them itself.
        WebResourceResponse served = client.shouldInterceptRequest(webView, request("https://ilinklivelocal" + image.getPath()));
        assertEquals("image/jpg", served.getMimeType());
        byte[] data = new byte[8];
        assertEquals(3, served.getData().read(data));
        assertNull(client.shouldInterceptRequest(webView, request("https://ilinklivelocal" + sdkdir + "/tmppic/missing.jpg")));
        File outside = new File(sdkdir, "media.jpg");
        Files.write(outside.toPath(), new byte[]{4});
        assertNull(client.shouldInterceptRequest(webView, request("https://ilinklivelocal" + outside.getPath())));
        assertNull(client.shouldInterceptRequest(webView, request("https://127.0.0.1/app.js")));
        // The four intercepted requests leave four callback events.
        assertEquals(4, events.size());
    }

    @Test
    public void pageCallsReachSessionAndLiveEventsReachCallback() throws Exception {
        IlinkLiveJsapiBridge.JsCore core = startPage("");
        core.invoke("autoLogin", 5, "{}");
        // autoLogin answers err_code 0, with the JSON string escaped inside the script.
        assertEquals(CALLBACK + "5,\"{\\\"err_code\\\":0}\")", lastScript());
        // sendAppRequest echoes its params back in request, and an unknown api answers an err_msg
        // naming it. None of these three reaches the callback.
        core.invoke("sendAppRequest", 6, "{\"a\":\"b\"}");
        assertEquals("{\"a\":\"b\"}", answer(6).getString("request"));
        core.invoke("noSuchApi", 7, "{}");
        assertEquals("unknown api: noSuchApi", answer(7).getString("err_msg"));
        assertTrue(events.isEmpty());

        // Creating a live reports the RTMP URL, which ends in the app id, and then onLiveStart.
        core.invoke("finderCreateLive", 8, "{}");
        assertEquals(Arrays.asList("onLiveRtmpUrlUpdate[rtmp://127.0.0.1/live/app1]", "onLiveStart"), events);
        // Thirty 2x2 frames, a bitrate cap and a return to foreground lead to a report event with
        // the frame count and size, a bitrate adjust with 1500 and a forced keyframe, with
        // onLiveStop last. max_bitrate in the report stays 0, and the H264 frame sent after
        // finderCloseLive adds nothing.
        for (int i = 0; i < 30; i++) {
            impl.sendRGBAVideoData(ByteBuffer.allocateDirect(16), 2, 2, false, 8);
        }
        impl.setVideoMaxBitrate(1500);
        impl.appWillEnterForeground();
        core.invoke("finderCloseLive", 9, "{}");
        impl.sendH264VideoData(ByteBuffer.allocateDirect(4), true, 0);
        assertEquals(Arrays.asList("onRtmpReportDataEvent[{\"video_frames\":30,\"audio_bytes\":0,\"width\":2,\"height\":2,\"max_bitrate\":0}]",
                "onVideoBitrateAdjustEvent[1500]", "onVideoEncodeAdjustEvent[{\"force_keyframe\":true}]", "onLiveStop"),
                events.subList(2, events.size()));
    }

    @Test
    public void authorizeFinishAnswersThePage() {
        IlinkLiveJsapiBridge.JsCore core = startPage("");
        // authorize passes the page's seq to requireAuthorize and leaves the page waiting until
        // authorizeFinish names that seq.
        core.invoke("authorize", 12, "{}");
        assertEquals(Arrays.asList("requireAuthorize[12]"), events);

        // A negative code answers with that err_code plus a fixed failure message. A later finish
        // for the same seq with code 0 is still delivered, carrying only err_code.
        impl.authorizeFinish(12, -4, null);
        assertEquals(CALLBACK + "12,\"{\\\"err_code\\\":-4,\\\"err_msg\\\":\\\"wechat authorize failed!\\\"}\")", lastScript());
        impl.authorizeFinish(12, 0, "code".getBytes());
        assertEquals(CALLBACK + "12,\"{\\\"err_code\\\":0}\")", lastScript());
    }

    @Test
    public void sessionCallsAnswerThroughCallback() {
        startPage("");
        // Both logins report onLoginComplete with two zeros and an empty third value, and the log
        // upload reports onUploadLogComplete[0]. The setters and audio sends raise nothing.
        assertTrue(impl.canAutoLogin());
        impl.autoLogin();
        impl.thirdAppLogin(new byte[0]);
        impl.uploadLogfiles(100, 200);
        impl.setExtraSetting("{}");
        impl.setAudioSampleRate(48000);
        impl.sendPCMAudioData(ByteBuffer.allocateDirect(8));
        impl.sendAACAudioData(ByteBuffer.allocateDirect(8));
        assertEquals(Arrays.asList("onLoginComplete[0, 0, ]", "onLoginComplete[0, 0, ]", "onUploadLogComplete[0]"), events);
    }

    @Test
    public void sendsWithoutSessionAreDropped() {
        // With no session, the media sends return without raising any callback.
        assertNull(IlinkliveInstance.getInstance().ilinklive);
        impl.sendPCMAudioData(ByteBuffer.allocateDirect(8));
        impl.sendAACAudioData(ByteBuffer.allocateDirect(8));
        impl.sendRGBAVideoData(ByteBuffer.allocateDirect(16), 2, 2, false, 8);
        impl.sendH264VideoData(ByteBuffer.allocateDirect(8), true, 0);
        assertTrue(events.isEmpty());
    }

    @Test
    public void uploadMediaFileReportsProgressThenCompletion() throws Exception {
        IlinkLiveJsapiBridge.JsCore core = startPage("");
        File media = new File(sdkdir, "media.bin");
        Files.write(media.toPath(), new byte[100000]);
        // Cleared so that only the upload's scripts are counted.
        scripts.clear();
        // A 100000-byte file is read in steps of 65536 bytes. That gives a progress script at
        // 65536, another at 100000, and then the completion with err_code 0 and the size.
        core.invoke("uploadMediaFile", 20, "{\"path\":\"" + media.getPath() + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, scripts.size());
        assertTrue(scripts.get(0).endsWith("{requestId:20,completed:65536,total:100000})"));
        assertTrue(scripts.get(1).endsWith("{requestId:20,completed:100000,total:100000})"));
        assertEquals(CALLBACK + "20,\"{\\\"err_code\\\":0,\\\"size\\\":100000}\")", scripts.get(2));
    }

    @Test
    public void chooseImageAsksPermissionThenCopiesThePickedImage() throws Exception {
        IlinkLiveJsapiBridge.JsCore core = startPage("");
        String[] permission = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
        core.invoke("chooseImage", 30, "{}");
        // chooseImage first asks, through the callback, for READ_EXTERNAL_STORAGE with request
        // code 7169. A denial answers the page with err_code -2.
        assertEquals("onRequestPermission[[android.permission.READ_EXTERNAL_STORAGE], 7169]", events.get(0));
        impl.onReceiveRequestPermissionsResult(7169, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(-2, answer(30).getInt("err_code"));

        core.invoke("chooseImage", 31, "{}");
        impl.onReceiveRequestPermissionsResult(7169, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(events.get(2).startsWith("onStartActivityForResult[Intent { act=android.intent.action.GET_CONTENT typ=image/* }"));
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[]{9, 8, 7});
        impl.onReceiveActivityResult(7169, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String localId = answer(31).getString("localId");
        assertTrue(localId.startsWith("https://ilinklivelocal" + sdkdir + "/tmppic/"));
        // The localId URL is served from the copy, and its first byte matches the picked file's
        // first byte.
        WebResourceResponse served = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(localId));
        assertEquals(9, served.getData().read());
    }

    @Test
    public void sameAppIdKeepsSessionAndAnotherStopsItsLiveFirst() {
        // Uses IlinkliveInstance directly, without IlinkLiveImpl, so the native library is loaded
        // here.
        System.loadLibrary("ilink_live");
        IlinkliveInstance instance = IlinkliveInstance.getInstance();
        instance.InitIlinkLive(sdkdir.getPath(), "a", 1, false, "user1");
        IlinkLive first = instance.ilinklive;
        // The same app id keeps the first session even when the other arguments change.
        instance.InitIlinkLive(sdkdir.getPath(), "a", 2, true, "user2");
        assertSame(first, instance.ilinklive);

        List<String> firstEvents = new ArrayList<>();
        instance.SetIlinkLiveCallback(recorder(IlinkLive.Callback.class, firstEvents));
        first.autoLogin(1);
        first.finderCreateLive(2, "{}");
        // A different app id replaces the session. The live running on the first session is
        // stopped first, so that session's callback ends with onLiveStopEvent.
        instance.InitIlinkLive(sdkdir.getPath(), "b", 1, false, "user1");
        assertNotSame(first, instance.ilinklive);
        assertEquals("onLiveStopEvent", firstEvents.get(firstEvents.size() - 1));
        instance.UninitIlinkLive();
    }
}
