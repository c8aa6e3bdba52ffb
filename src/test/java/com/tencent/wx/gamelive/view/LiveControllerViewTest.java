/*
 * Checks LiveControllerView's floating window on a fixed screen of 360x780 dp at xxhdpi, which is
 * 1080x2340 px. setUp shows the view and idles the main looper, so the window and its WebView
 * exist before any test. The tests read the window's WindowManager.LayoutParams from the WebView's
 * parent. They feed touches straight into the WebView's touch listener to see whether a move is
 * taken as a drag. They ask the parent's ViewTreeObserver for the touchable region that the view
 * computes. Together these cover where the window is placed and sized, how drags are kept on
 * screen, how the scroll-rect stack overrides dragging, and what lock and unlock leave touchable.
 */
package com.tencent.wx.gamelive.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class LiveControllerViewTest {
    private LiveControllerView view;
    private WebView webView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new LiveControllerView(activity);
        view.show();
        shadowOf(Looper.getMainLooper()).idle();
        webView = view.getWebView();
    }

    private WindowManager.LayoutParams params() {
        // The WebView's parent is the view added to the window, so its layout params hold the
        // window's position and size.
        return (WindowManager.LayoutParams) ((View) webView.getParent()).getLayoutParams();
    }

    // A touch at (x, y) moved by (dx, dy): whether the move was taken as a drag.
    private boolean drag(int x, int y, int dx, int dy) {
        View.OnTouchListener listener = shadowOf(webView).getOnTouchListener();
        listener.onTouch(webView, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sends a DOWN and then a MOVE through MotionEvent.obtain(downTime, eventTime, action, x,
        // y, metaState). Only the MOVE's return value is reported.
        return listener.onTouch(webView, MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    }

    private Rect touchable() {
        ViewTreeObserver.InternalInsetsInfo info = new ViewTreeObserver.InternalInsetsInfo();
        // dispatchOnComputeInternalInsets is hidden from the public API, so it is called by
        // reflection. It lets the view's listener fill info.touchableRegion.
        ReflectionHelpers.callInstanceMethod(((View) webView.getParent()).getViewTreeObserver(), "dispatchOnComputeInternalInsets",
                ReflectionHelpers.ClassParameter.from(ViewTreeObserver.InternalInsetsInfo.class, info));
        return info.touchableRegion.getBounds();
    }

    @Test
    public void tallScreensScaleByTheShortSideAndDragsStayOnScreen() {
        WindowManager.LayoutParams params = params();
        // A 600x540 px window centred on the 1080x2340 px screen: x = (1080 - 600) / 2 = 240 and y
        // = (2340 - 540) / 2 = 900.
        assertEquals(new Rect(240, 900, 840, 1440), new Rect(params.x, params.y, params.x + params.width, params.y + params.height));
        // A move of 5 px on each axis is too small to count as a drag.
        assertFalse(drag(10, 10, 5, 5));
        assertTrue(drag(10, 10, 5000, 5000));
        // The drag is clamped so the window stays on screen: x stops at 1080 - 600 = 480 and y at
        // 2340 - 540 = 1800.
        assertEquals(new Rect(480, 1800, 0, 0), new Rect(params().x, params().y, 0, 0));
        assertTrue(drag(10, 10, -5000, -5000));
        // Dragging the other way clamps at the screen's top-left corner.
        assertEquals(new Rect(0, 0, 0, 0), new Rect(params().x, params().y, 0, 0));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void wideScreensScaleByTheLongSide() {
        // On this screen of 1600x2560 px, the window keeps the same 10:9 shape at 800x720 px.
        assertEquals(800, params().width);
        assertEquals(720, params().height);
    }

    @Test
    public void theTopScrollRectScrollsInsteadOfDragging() {
        // The touch at (140, 140) moves to (190, 190). Only the rect on top of the stack decides:
        // while it holds the touch, the move scrolls instead of dragging.
        view.pushScrollRect(new Rect(0, 0, 100, 100));
        assertFalse(drag(140, 140, 50, 50));
        view.pushScrollRect(new Rect(200, 200, 300, 300));
        assertTrue(drag(140, 140, 50, 50));
        view.popScrollRect();
        assertFalse(drag(140, 140, 50, 50));
        // Popping the last rect leaves none, and the move drags again.
        view.popScrollRect();
        assertTrue(drag(140, 140, 50, 50));
        // Popping an empty stack must not throw, and dragging still works.
        view.popScrollRect();
        assertTrue(drag(140, 140, 50, 50));
    }

    @Test
    public void lockLimitsTheTouchableRegionAndUnlockFreesTheWholePage() {
        view.lock(new Rect(0, 0, 100, 50));
        // The locked rect comes out with every coordinate multiplied by 1.5, so (100, 50) becomes
        // (150, 75).
        assertEquals(new Rect(0, 0, 150, 75), touchable());
        view.lock(new Rect(100, 100, 200, 200));
        assertEquals(new Rect(150, 150, 300, 300), touchable());
        view.unlock();
        // After unlock, the touchable region is the WebView's whole frame.
        assertEquals(new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom()), touchable());
    }
}
