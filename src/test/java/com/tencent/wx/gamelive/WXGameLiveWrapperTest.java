/*
 * Drives WXGameLiveWrapper end to end under Robolectric. setUp clears the WXGameLive singleton,
 * installs a com.tencent.mm package, starts a LiveStatusServer that NetworkUtil reaches through a
 * system property, and registers a delegate proxy that records each callback into events.
 * ScriptRecorder keeps every script a WebView would evaluate, so messages to the page are checked
 * by searching scripts, and Ingest sockets capture what the RTMP pusher sends. Tests follow one
 * order: checkSupport, then loadLiveWebView, then startPublish and stopPublish, idling the main
 * looper whenever work is posted to it.
 */
package com.tencent.wx.gamelive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.tencent.ilinklive.IlinkLiveImpl;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXChannelStartLive;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.wx.gamelive.audio.AudioCapture;
import com.tencent.wx.gamelive.pusher.RtmpPusher;
import com.tencent.wx.gamelive.util.LiveStatusServer;
import com.tencent.wx.gamelive.util.NetworkUtil;
import com.tencent.wx.gamelive.view.WxGameJsBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dalvik.system.BaseDexClassLoader;

/**
 * xxhdpi scales by 3, so the 360dp width is 1080 px, the windowWidth the injected page environment
 * must report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WXGameLiveWrapperTest.ScriptRecorder.class, qualifiers = "w360dp-h780dp-xxhdpi")
public class WXGameLiveWrapperTest {
    private static final String WIDGET = "http://127.0.0.1/widget/index.html";
    /**
     * Static because Robolectric creates the shadow, which has no link to the test instance; setUp
     * clears it.
     */
    private static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private LiveStatusServer server;

    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    // A device's app class loader, which finds no encoder library here.
    public static class GameActivity extends Activity {
        /**
         * Parent delegation still loads ordinary classes; only native library lookup is answered
         * with null.
         */
        private final ClassLoader loader = new BaseDexClassLoader("", null, null, Activity.class.getClassLoader()) {
            @Override
            public String findLibrary(String name) {
                return null;
            }
        };

        @Override
        public ClassLoader getClassLoader() {
            return loader;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clearing mInstance through reflection makes sharedInstance build a new WXGameLive, so
        // formats, audio capture and pusher swapped in by one test never reach the next.
        Field instance = WXGameLive.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With no API set, channel-live and authorize requests reach the delegate; the message
        // test shows they bypass it once an API is set.
        WXGameLiveWrapper.setWxApi(null);
        scripts.clear();
        // setup runs the activity to resumed, so the floating widget has a window to attach to.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // A version above 7.0.15, so checkSupport passes unless a test changes it.
        installWeChat("8.0.40");
        server = new LiveStatusServer(WIDGET, "alice");
        // NetworkUtil takes the status URL from this property, so it is set before any
        // checkSupport.
        System.setProperty(NetworkUtil.STATUS_URL_PROPERTY, server.getUrl());
        WXGameLiveWrapper.setLiveEventDelegate(recorder(ILiveEventDelegate.class, events));
        WXGameLiveWrapper.init("Game", "wxgame", "ilinkapp", false);
    }

    @After
    public void tearDown() {
        WXGameLiveWrapper.onDestroy();
        server.stop();
        System.clearProperty(NetworkUtil.STATUS_URL_PROPERTY);
    }

    @SuppressWarnings("unchecked")
    static <T> T recorder(Class<T> type, List<String> into) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> m.getDeclaringClass() == Object.class || into.add(m.getName() + (a == null ? "" : Arrays.toString(a))) ? null : null);
    }

    private void installWeChat(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.versionName = version;
        // Installing again under the same package name is how a test changes the reported version.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * The callback arrives off the test thread, so a latch waits for it for up to ten seconds; the
     * result reads "code message", so success is "0 " with an empty message.
     */
    private String checkSupport(String userInfo, boolean testEnv) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        String[] result = new String[1];
        WXGameLiveWrapper.checkSupport(userInfo, 0, testEnv, (ret, message) -> {
            result[0] = ret + " " + message;
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private String checkSupport(String openid) throws InterruptedException {
        return checkSupport("{\"openid\":\"" + openid + "\",\"renderer\":\"GLES 3.2\"}", false);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to ten seconds, idling the main looper each round so work
        // posted from background threads runs, and fails on timeout.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    private static boolean heard(String message) {
        // A synchronizedList must be locked by hand while streamed over. Page messages arrive as
        // messageHandler(json), so the JSON must match to the character, key order included.
        synchronized (scripts) {
            return scripts.stream().anyMatch(s -> s.contains("messageHandler(" + message + ")"));
        }
    }

    private static String pushStatus(int status) {
        return "{\"type\":\"push_status\",\"status\":" + status + "}";
    }

    private static String last() {
        return scripts.get(scripts.size() - 1);
    }

    private WebView openWidget() throws InterruptedException {
        // A successful check comes first; loadLiveWebView posts its work, so the looper is idled
        // before the view is fetched.
        assertEquals("0 ", checkSupport("alice"));
        WXGameLiveWrapper.loadLiveWebView();
        shadowOf(Looper.getMainLooper()).idle();
        return WXGameLiveWrapper.getWebView();
    }

    private static WxGameJsBridge bridge(WebView webView) {
        return (WxGameJsBridge) shadowOf(webView).getJavascriptInterface("WxGameJsBridge");
    }

    // A local ingest port that keeps what the pusher sends.
    private static class Ingest extends Thread {
        final ServerSocket socket;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Ingest() throws Exception {
            // Port 0 picks any free port and the backlog is 1; the thread starts here, so it is
            // already accepting when url() is given to the pusher.
            socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            start();
        }

        String url() {
            return "rtmp://127.0.0.1:" + socket.getLocalPort() + "/live/key";
        }

        @Override
        public void run() {
            // Accepts one connection and copies bytes until end of stream; exceptions are ignored
            // because tests end it by closing the socket.
            try (Socket client = socket.accept(); InputStream in = client.getInputStream()) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; )
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
            } catch (Exception ignored) {
            }
        }

        boolean has(byte... bytes) {
            synchronized (received) {
                // ISO_8859_1 maps each byte to one char, so a substring search is a byte-sequence
                // search, bytes above 0x7F included.
                return new String(received.toByteArray(), StandardCharsets.ISO_8859_1).contains(new String(bytes, StandardCharsets.ISO_8859_1));
            }
        }
    }

    private Ingest startLive() throws Exception {
        // A new Ingest for each start, because each one accepts only one connection.
        Ingest ingest = new Ingest();
        // Clearing first means the waits below see only this start's messages: status 2, a frame
        // taken by onDraw, then a stream_info report.
        scripts.clear();
        WXGameLiveWrapper.startPublish(ingest.url());
        waitFor(() -> heard(pushStatus(2)));
        assertTrue(WXGameLive.sharedInstance().onDraw());
        waitFor(() -> scripts.stream().anyMatch(s -> s.contains("\"type\":\"stream_info\"")));
        return ingest;
    }


    @Test
    public void checkSupportAnswersFromTheLocalServiceAndWeChat() throws Exception {
        // The whitelisted openid passes and the server's answer is kept as config info; another
        // openid is refused, and removing the package refuses even the whitelisted one.
        assertEquals("0 ", checkSupport("alice"));
        assertTrue(WXGameLiveWrapper.getServerConfigInfo().contains("\"is_whitelist\":true"));
        assertEquals(WXGameLive.LIVE_UNSUPPORT_NOT_WHITELIST + " Not in whitelist!", checkSupport("bob"));
        shadowOf(activity.getPackageManager()).deletePackage("com.tencent.mm");
        assertEquals(WXGameLive.LIVE_UNSUPPORT_WX_NOTFOUND + " WeChat is not installed!", checkSupport("alice"));
    }

    @Test
    public void weChatVersionsUpTo7_0_15AreRefused() throws Exception {
        // 7.0.15 itself is refused and 7.0.16 accepted, so the boundary is inclusive.
        for (String version : new String[]{"6.9.9", "7.0.15"}) {
            installWeChat(version);
            assertEquals(WXGameLive.LIVE_UNSUPPORT_WX_VERSION + " WeChat Version does not support!", checkSupport("alice"));
        }
        installWeChat("7.0.16");
        assertEquals("0 ", checkSupport("alice"));
    }

    @Test
    public void serverAnswersGiveTheirCodesAndOnlyUrlsLongerThan8Characters() throws Exception {
        // User info with no openid gives the response error.
        assertEquals(WXGameLive.LIVE_UNSUPPORT_RESP_ERR + " Respond is invalid!", checkSupport("{\"renderer\":\"GLES\"}", false));
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Every path answers with the four bytes "oops", matching the declared length, so the
        // reply is not JSON; once this server stops, the same URL gives the network error.
        plain.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        plain.start();
        System.setProperty(NetworkUtil.STATUS_URL_PROPERTY, "http://127.0.0.1:" + plain.getAddress().getPort() + "/");
        assertEquals(WXGameLive.LIVE_UNSUPPORT_JSON_INVALID + " Json format is invalid!", checkSupport("alice"));
        plain.stop(0);
        assertEquals(WXGameLive.LIVE_UNSUPPORT_NETWORK_ERR + " Network/Server error!", checkSupport("alice"));

        server.stop();
        // This widget URL and the second setLiveUrl are both exactly 8 characters, so neither
        // replaces the first setLiveUrl, which is what the WebView loads.
        server = new LiveStatusServer("http://x", "alice");
        System.setProperty(NetworkUtil.STATUS_URL_PROPERTY, server.getUrl());
        WXGameLiveWrapper.setLiveUrl("http://127.0.0.1/set");
        WXGameLiveWrapper.setLiveUrl("http://y");
        assertEquals("0 ", checkSupport("{\"openid\":\"alice\",\"renderer\":\"GLES\"}", true));
        WXGameLiveWrapper.loadLiveWebView();
        assertEquals("http://127.0.0.1/set", shadowOf(WXGameLiveWrapper.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void loadLiveWebViewShowsTheFloatingPageWithBothBridges() throws Exception {
        WebView webView = openWidget();
        // The page sits in a root view attached to the window, with IlinkJSCore registered
        // alongside WxGameJsBridge.
        assertTrue(WXGameLiveWrapper.isWidgetExisted());
        assertEquals(WIDGET, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("IlinkJSCore") != null);
        assertTrue(((View) webView.getParent()).isAttachedToWindow());

        // A proxy request that answers only getUrl, with a script URL under the widget page; other
        // methods return null.
        WebResourceRequest js = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(WIDGET + ".js") : null);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldInterceptRequest(webView, js);
        // Two script requests and onPageFinished inject the environment once per page load;
        // onPageStarted resets that, so the next request injects again and the count reaches 2.
        client.shouldInterceptRequest(webView, js);
        client.onPageFinished(webView, WIDGET);
        assertEquals(1, scripts.stream().filter(s -> s.startsWith("const WxGameJsCoreEnv={};WxGameJsCoreEnv.gameAppID=\"wxgame\";WxGameJsCoreEnv.gameAppName=\"Game\";WxGameJsCoreEnv.userId=\"alice\";WxGameJsCoreEnv.windowWidth=1080;")).count());
        // The three-argument init (app id, sub open id, token) gives the page the same ids.
        WXGameLiveWrapper.init("Game", "ilinkapp", "wxgame");
        client.onPageStarted(webView, WIDGET, null);
        client.shouldInterceptRequest(webView, js);
        assertEquals(2, scripts.stream().filter(s -> s.startsWith("const WxGameJsCoreEnv={};WxGameJsCoreEnv.gameAppID=\"wxgame\";")).count());
        // After idling, the bridge script has been evaluated, the page has been told headset state
        // 0 and the delegate has heard onWebViewLoaded.
        shadowOf(Looper.getMainLooper()).idle();
        String bridgeScript = bridge(webView).getJsbridgeScript("wxgame_bridge.js");
        assertTrue(bridgeScript.contains("window.WxGameJsCoreBridge"));
        assertTrue(scripts.contains(bridgeScript));
        assertTrue(heard("{\"type\":\"headset_state\",\"state\":0}"));
        assertTrue(events.contains("onWebViewLoaded"));

        // The page asks for 200 wide and the root view ends up 300 wide; callback id 7 is answered
        // with ret 0 through invokeCallbackHandler.
        bridge(webView).invoke("setWebViewSize", "{\"width\":200,\"height\":100}", 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, ((View) webView.getParent()).getLayoutParams().width);
        assertTrue(last().endsWith("invokeCallbackHandler(7, {\"ret\":0})"));

        // IlinkLiveImpl's close request removes the widget and notifies the delegate.
        IlinkLiveImpl.getInstance().OnRequestCloseWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(WXGameLiveWrapper.isWidgetExisted());
        assertTrue(events.contains("onWebViewClosed"));
    }

    @Test
    public void pageControlsFocusAndHiding() throws Exception {
        WebView webView = openWidget();
        View root = (View) webView.getParent();
        // Asking for focus leaves FLAG_NOT_FOCUSABLE set until the game window gains focus;
        // onPause sets it again at once and tells the page the application paused.
        bridge(webView).invoke("setWebViewFocusable", "{\"focusable\":true}", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                ((WindowManager.LayoutParams) root.getLayoutParams()).flags);
        WXGameLiveWrapper.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, ((WindowManager.LayoutParams) root.getLayoutParams()).flags);
        WXGameLiveWrapper.onPause();
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                ((WindowManager.LayoutParams) root.getLayoutParams()).flags);
        assertTrue(heard("{\"type\":\"applicationPause\",\"content\":\"1\"}"));

        IlinkLiveImpl.getInstance().OnRequestHideWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, root.getVisibility());
    }

    @Test
    public void startPublishToALocalPortStreamsUntilStopPublish() throws Exception {
        // Granting RECORD_AUDIO gives onStartLive[true]; without it, as in the mic test, the live
        // starts with false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File sdkDir = new File(activity.getExternalFilesDir(null), "wxgamelive");
        // When wxgamelive/debug exists under the external files dir, the stream is also written to
        // debug.h264 there, which is read back after the stop.
        assertTrue(new File(sdkDir, "debug").mkdirs());
        openWidget();
        Ingest ingest = startLive();
        assertTrue(heard(pushStatus(1)));
        assertTrue(events.contains("onStartLive[true]"));
        waitFor(() -> ingest.has((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0x67, (byte) 66, (byte) 0, (byte) 31, (byte) 5, (byte) 0, (byte) 2, (byte) 0xd0)
                && ingest.has((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0x65));
        // stream_info reports carry sent_bytes, with type and mute appended after the report's own
        // fields.
        assertTrue(scripts.stream().anyMatch(s -> s.contains("{\"sent_bytes\":") && s.contains("\"type\":\"stream_info\",\"mute\":false}")));

        WXGameLiveWrapper.stopPublish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("onStopLive"));
        assertFalse(WXGameLive.sharedInstance().onDraw());
        byte[] saved = Files.readAllBytes(new File(sdkDir, "debug.h264").toPath());
        assertEquals(0x67, saved[4]);
        assertTrue(saved.length > 12500);
        // The closed port refuses the next connection, so restarting gives status 3 and never 2.
        ingest.socket.close();

        scripts.clear();
        WXGameLiveWrapper.startPublish(ingest.url());
        waitFor(() -> heard(pushStatus(3)));
        assertFalse(heard(pushStatus(2)));
    }

    @Test
    public void pushStatusIs5BelowEightyPercentOfTheCappedBitrateAndTheMixerGetsTheCappedFactor() throws Exception {
        WXGameLive live = WXGameLive.sharedInstance();
        live.setMediaFormat(4000, 50000, 120, 100, 2f, 48000, 0, 0, false, false);
        openWidget();
        Ingest ingest = startLive();
        waitFor(() -> ingest.has((byte) 0x67, (byte) 66, (byte) 0, (byte) 31, (byte) 7, (byte) 0x80, (byte) 4, (byte) 0x38));
        // With 50000 requested, the boundary is 16,000,000: 15,999,000 gives status 5 and
        // 16,000,000 gives 2, which is 80% of a 20,000,000 cap.
        live.onStreamPushEvent(1, 15999000);
        assertTrue(last().contains(pushStatus(5)));
        live.onStreamPushEvent(1, 16000000);
        assertTrue(last().contains(pushStatus(2)));
        // The running mixer (the stand-in keeps nothing) gets the capped factor.
        float[] mix = new float[1];
        // Audio capture and pusher are swapped through reflection; the fresh instance built in
        // setUp undoes this.
        Field capture = WXGameLive.class.getDeclaredField("mAudioCapture");
        capture.setAccessible(true);
        capture.set(live, new AudioCapture() {
            @Override
            public void setGameMixFactor(float factor) {
                mix[0] = factor;
            }
        });
        live.setMediaFormat(720, 3000, 30, 2, 2f, 16000, 0, 0, false, false);
        assertEquals(1f, mix[0], 0);
        // The 3000 setting moves the boundary to 80% of 3,000,000, which is 2,400,000, so
        // 2,000,000 gives status 5; connect event 4 leaves that message last.
        live.onStreamPushEvent(1, 2000000);
        assertTrue(last().contains(pushStatus(5)));
        live.onConnectEvent(4);
        assertTrue(last().contains(pushStatus(5)));
        // ilink adjusts in kbps: the next frame is sized for 1800 kbps at the encoder's 60 fps.
        int[] frame = new int[1];
        Field pusher = WXGameLive.class.getDeclaredField("mRtmpPusher");
        pusher.setAccessible(true);
        pusher.set(live, new RtmpPusher() {
            @Override
            public void sendH264VideoData(ByteBuffer data, int size, long pts, boolean isKey) {
                frame[0] = size;
            }
        });
        // 1800 kbps is 1,800,000 bits a second, or 225,000 bytes, and one sixtieth of that is 3750
        // bytes per frame.
        IlinkLiveImpl.getInstance().OnVideoBitrateAdjustEvent(1800);
        assertTrue(live.onDraw());
        assertEquals(1800000 / 8 / 60, frame[0]);
    }

    @Test
    public void eventsOutsideAStreamAreIgnoredAndIlinkCanStartOne() throws Exception {
        openWidget();
        Ingest first = startLive();
        WXGameLiveWrapper.stopPublish();
        shadowOf(Looper.getMainLooper()).idle();
        scripts.clear();
        // With no stream running, connect, push and report events send the page nothing, and
        // OnLiveStart before a URL update starts nothing.
        WXGameLive live = WXGameLive.sharedInstance();
        live.onConnectEvent(2);
        live.onStreamPushEvent(1, 1000);
        live.onRtmpDataReportEvent("{}");
        IlinkLiveImpl.getInstance().OnLiveStart();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scripts.isEmpty());
        assertFalse(WXGameLive.sharedInstance().onDraw());

        Ingest ingest = new Ingest();
        // Once IlinkLiveImpl gives an RTMP URL, its OnLiveStart publishes and OnPublishStop ends
        // it.
        IlinkLiveImpl.getInstance().OnLiveRtmpUrlUpdate(ingest.url());
        IlinkLiveImpl.getInstance().OnLiveStart();
        waitFor(() -> heard(pushStatus(2)));
        assertTrue(WXGameLive.sharedInstance().onDraw());
        IlinkLiveImpl.getInstance().OnPublishStop();
        assertFalse(WXGameLive.sharedInstance().onDraw());
        first.socket.close();
        ingest.socket.close();
    }

    @Test
    public void micPermissionIsAskedOnlyWhenTheGameAllowsIt() throws Exception {
        openWidget();
        startLive();
        // By default the mic is neither granted nor asked for, so the live starts with false.
        assertTrue(events.contains("onStartLive[false]"));
        WXGameLiveWrapper.stopPublish();
        events.clear();
        // Once this is allowed, starting asks the game for the microphone through onExtraEvent and
        // holds onStartLive back until request code 1001 returns result 0, PERMISSION_GRANTED,
        // which gives onStartLive[true].
        WXGameLiveWrapper.enableInnerAudioPermissionAuth(true);
        startLive();
        assertTrue(events.contains("onExtraEvent[{\"type\":\"micPermission\"}]"));
        assertFalse(events.contains("onStartLive[false]"));
        WXGameLiveWrapper.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertTrue(events.contains("onStartLive[true]"));
        WXGameLiveWrapper.stopPublish();
    }

    @Test
    public void messagesRouteBetweenGamePageAndWeChat() throws Exception {
        WebView webView = openWidget();
        // Game messages reach the page unchanged, while onMessageFromWeChat text is wrapped as
        // launchFromWeChat with msg.
        WXGameLiveWrapper.postGameMessage("{\"type\":\"score\",\"value\":3}");
        WXGameLiveWrapper.onMessageFromWeChat("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard("{\"type\":\"score\",\"value\":3}"));
        assertTrue(heard("{\"type\":\"launchFromWeChat\",\"msg\":\"hello\"}"));

        WxGameJsBridge bridge = bridge(webView);
        // Page requests go to the delegate: openUrl with its arguments, startChannelLive with the
        // whole JSON, an unknown type as onExtraEvent, and the authorize request with no
        // arguments, as the bare name shows.
        bridge.invokeGame("{\"type\":\"openUrl\",\"url\":\"http://127.0.0.1/a\",\"isBrowser\":false}");
        bridge.invokeGame("{\"type\":\"startChannelLive\",\"liveJsonInfo\":\"{}\",\"openID\":\"o1\"}");
        bridge.invokeGame("{\"type\":\"gift\"}");
        IlinkLiveImpl.getInstance().OnRequireAuthorize(9);
        assertEquals(Arrays.asList("onOpenUrl[http://127.0.0.1/a, 1, true, false]",
                "onStartChannelLive[{\"type\":\"startChannelLive\",\"liveJsonInfo\":\"{}\",\"openID\":\"o1\"}]",
                "onExtraEvent[{\"type\":\"gift\"}]", "onRequireAuthorize"), events.subList(events.size() - 4, events.size()));

        List<BaseReq> sent = new ArrayList<>();
        // Once an API is set, the same requests go out as a WXChannelStartLive request carrying
        // the openID and a SendAuth request with the livestream scope, and the delegate hears
        // nothing.
        WXGameLiveWrapper.setWxApi(sent::add);
        events.clear();
        bridge.invokeGame("{\"type\":\"startChannelLive\",\"liveJsonInfo\":\"{}\",\"openID\":\"o1\"}");
        IlinkLiveImpl.getInstance().OnRequireAuthorize(9);
        assertTrue(events.isEmpty());
        assertEquals("o1", ((WXChannelStartLive.Req) sent.get(0)).openId);
        assertEquals("snsapi_channels_livestream", ((SendAuth.Req) sent.get(1)).scope);
        // authorizeFinish answers the page through IlinkJSBridge._callback with id 9, the one
        // given to OnRequireAuthorize.
        WXGameLiveWrapper.authorizeFinish(-4, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last().startsWith("window.IlinkJSBridge&&IlinkJSBridge._callback(9,"));
    }

    @Test
    public void seiAndMuteReachTheStreamAndInvalidSeiIsDropped() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WebView webView = openWidget();
        Ingest ingest = startLive();
        WxGameJsBridge bridge = bridge(webView);
        // "one" and "two" are sent as Base64; "a" is not valid Base64, so it is dropped and the
        // ingest holds the two payloads back to back.
        bridge.invoke("setSEI", "{\"sei\":\"" + Base64.encodeToString("one".getBytes(), Base64.NO_WRAP) + "\"}", 1);
        bridge.invoke("setSEI", "{\"sei\":\"a\"}", 2);
        bridge.invoke("setSEI", "{\"sei\":\"" + Base64.encodeToString("two".getBytes(), Base64.NO_WRAP) + "\"}", 3);
        waitFor(() -> ingest.has("\0\0\0\1\6one\0\0\0\1\6two".getBytes(StandardCharsets.ISO_8859_1)));

        // Muting shows up in the next data report: its own fields come first, then type and mute.
        bridge.invoke("muteMic", "{\"mute\":true}", 4);
        WXGameLive.sharedInstance().onRtmpDataReportEvent("{\"fps\":30}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard("{\"fps\":30,\"type\":\"stream_info\",\"mute\":true}"));
        WXGameLiveWrapper.stopPublish();
    }

    @Test
    public void finishLiveClearsTheCheckInfoSoWeChatNoLongerOpensTheWidget() throws Exception {
        assertEquals("0 ", checkSupport("alice"));
        // A finishLive game message clears the stored check result, and while it is null
        // onMessageFromWeChat opens no widget; a new check restores both.
        WXGameLiveWrapper.postGameMessage("{\"type\":\"finishLive\"}");
        assertNull(WXGameLiveWrapper.getServerConfigInfo());
        WXGameLiveWrapper.onMessageFromWeChat("m");
        assertFalse(WXGameLiveWrapper.isWidgetExisted());
        assertEquals("0 ", checkSupport("alice"));
        WXGameLiveWrapper.onMessageFromWeChat("m");
        assertTrue(WXGameLiveWrapper.isWidgetExisted());
    }

    @Test
    public void parseTimeToIntReadsLocalTimeAndGivesZeroForBadText() {
        TimeZone zone = TimeZone.getDefault();
        // parseTimeToInt uses the default time zone, so UTC is forced: one day after the epoch is
        // 86400 seconds, and unparsable text gives 0. The finally restores the zone for other
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals(86400, WXGameLive.sharedInstance().parseTimeToInt("1970-01-02 00:00:00"));
            assertEquals(0, WXGameLive.sharedInstance().parseTimeToInt("yesterday"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void audioRoutesByHeadsetDuringALiveAndTheWidgetDrags() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // With inner audio recording on and the mic granted, a live switches to communication mode
        // on the speaker; a headset plug with state 1 switches to normal mode off the speaker and
        // tells the page.
        WXGameLiveWrapper.enableInnerAudioRecord(true);
        WebView webView = openWidget();
        startLive();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        audio.setWiredHeadsetOn(true);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(heard("{\"type\":\"headset_state\",\"state\":1}"));

        // onPause stops onDraw taking frames until onResume; stopPublish restores normal mode.
        WXGameLiveWrapper.onPause();
        assertFalse(WXGameLive.sharedInstance().onDraw());
        WXGameLiveWrapper.onResume();
        assertTrue(WXGameLive.sharedInstance().onDraw());
        WXGameLiveWrapper.stopPublish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());

        View root = (View) webView.getParent();
        View.OnTouchListener drag = shadowOf(webView).getOnTouchListener();
        // The drag listener returns false for ACTION_DOWN, so the WebView still handles the touch,
        // and it consumes the move; moving 30 right and 20 down leaves the window at 270, 920.
        assertFalse(drag.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertTrue(drag.onTouch(webView, MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 40, 30, 0)));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        assertArrayEquals(new int[]{270, 920}, new int[]{params.x, params.y});
    }
}
