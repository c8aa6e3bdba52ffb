/*
 * Hosts a WebView in a floating window added through the WindowManager, sized from a 720x1280
 * design grid scaled to the real screen. The constructor measures the display, derives mScale and
 * builds the root FrameLayout and WebView. show() then adds that root as a centred window and
 * installs a touch listener that drags it. Sizes and rectangles passed in by callers are in design
 * units and are multiplied by mScale before use. Most public methods post their work to the UI
 * thread of the context cast to Activity, so the context must be an Activity. Scroll rectangles
 * form a stack whose top decides which part of the WebView scrolls instead of dragging the window.
 */
package com.tencent.wx.gamelive.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tencent.mars.ilink.xlog.Log;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class LiveControllerView {
    /**
     * Window kinds for buildLayoutParams: FLOATING_SYSTEM selects an overlay type, and any other
     * value selects a panel over the app's own window.
     */
    public static final int FLOATING_APP = 0;
    public static final int FLOATING_SYSTEM = 1;

    private final WindowManager mWindowManager;
    /**
     * Real display size in pixels, read once at construction; used for centring and as the drag
     * bounds.
     */
    private final int mWindowWidth;
    private final int mWindowHeight;
    private final Context mContext;

    private FrameLayout mRootView;

    private FloatViewMoveListener mWebViewListener;

    /**
     * Pixels per design unit; each design-unit size or rectangle from callers is multiplied by it
     * and truncated to int.
     */
    private final float mScale;

    /**
     * Region in root-view pixels handed to the insets listener; lock and unlock rebuild it from
     * empty on every call.
     */
    private final Region mTouchRegion = new Region();

    private OnComputeInternalInsetsListener mInvocationHandler;

    private WebView mWebView;

    /**
     * Holds the callers' unscaled design-unit rectangles; only the top one is applied to the drag
     * listener.
     */
    private Stack<Rect> mScrollRectStack = new Stack<>();

    public LiveControllerView(Context context) {
        mContext = context;

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(metrics);

        mWindowWidth = metrics.widthPixels;
        mWindowHeight = metrics.heightPixels;

        // Short side is treated as width and long side as height, so portrait and landscape give
        // the same scale.
        float realWidth = Math.min(mWindowWidth, mWindowHeight);
        float realHeight = Math.max(mWindowWidth, mWindowHeight);

        // 以 720x1280 为设计尺寸，按短边或长边计算缩放比例
        if ((realWidth / realHeight) <= 9f/16f) {
            // For example, 1080x2340 gives a ratio of about 0.46, which is at most 0.5625, so
            // mScale = 1080 / 720 = 1.5.
            mScale = realWidth / 720f;
        } else {
            // Wider screens fit the design height instead; for example, 1536x2048 gives a ratio of
            // 0.75, so mScale = 2048 / 1280 = 1.6.
            mScale = realHeight / 1280f;
        }

        Log.d("WXGameLive", "LiveControllerView  mWindowWidth: " + mWindowWidth + " mWindowHeight: " + mWindowHeight + "  mScale: " + mScale);
        // initView reads mScale, so it must run after the scale is set.
        initView();
    }

    /**
     * x and y are used as pixels, while width and height are design units scaled by mScale.
     * FLAG_NOT_FOCUSABLE leaves key input with the window underneath, and FLAG_NOT_TOUCH_MODAL
     * lets touches outside this window reach windows behind it.
     */
    private WindowManager.LayoutParams buildLayoutParams(int type, int x, int y, int width, int height) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        if (type == FLOATING_SYSTEM) {
            // From API 26, TYPE_APPLICATION_OVERLAY is the only overlay type allowed; older
            // versions use TYPE_SYSTEM_ALERT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
        } else {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        }

        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // A translucent pixel format lets transparent WebView content show the screen behind it.
        params.format = PixelFormat.TRANSPARENT;

        params.x = x;
        params.y = y;

        params.width = (int)(width * mScale);
        params.height = (int)(height * mScale);
        // Top-left gravity makes x and y offsets from the screen's top-left corner, which the drag
        // clamping relies on.
        params.gravity = Gravity.START | Gravity.TOP;

        return params;
    }

    private void initView() {
        mRootView = new FrameLayout(mContext);

        // 生成一个webview
        mWebView = new WebView(mContext);
        // The WebView fills the root, so resizing the window resizes the WebView.
        mRootView.addView(mWebView, new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

        // setInitialScale takes a percentage, so mScale 1.5 gives 150.
        mWebView.setInitialScale((int)(100f * mScale));
        mWebView.getSettings().setTextZoom(100);
        // Text zoom is pinned at 100% and zoom is off, so font settings and gestures cannot change
        // the scaled layout.
        mWebView.getSettings().setSupportZoom(false);

        // Created once and reused by every lock and unlock call.
        mInvocationHandler = new OnComputeInternalInsetsListener();
    }

    /**
     * Moves the window by raw screen deltas, unless the touch began inside the scroll range, in
     * which case the WebView keeps the gesture. Once isMove is set, onTouch returns true and
     * consumes the events; a gesture that never sets it ends in performClick.
     */
    public class FloatViewMoveListener implements View.OnTouchListener {

        /**
         * A weak reference, so the listener does not keep the root view alive.
         */
        private WeakReference<View> mView;

        /**
         * Last raw screen position, advanced on each MOVE so that every step adds only the new
         * delta.
         */
        private int mTouchStartX;

        private int mTouchStartY;

        /**
         * View-local position at ACTION_DOWN, used for the scroll-range test and the tap
         * threshold.
         */
        private int mStartX;

        private int mStartY;

        private boolean isMove;

        /**
         * The same params object given to addView, mutated in place on every drag step.
         */
        private WindowManager.LayoutParams mFloatParams;

        /**
         * Already in view pixels; null means no scroll area.
         */
        private Rect mScrollRange = null;
        private boolean mIsScroll = false;

        public FloatViewMoveListener(View view, WindowManager.LayoutParams params) {
            mView = new WeakReference<>(view);
            mFloatParams = params;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    mIsScroll = false;
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    mStartX = x;
                    mStartY = y;
                    if (mScrollRange != null) {
                        Log.d("WXGameLive", "mScrollRange: " + mScrollRange.toString());
                        // Comparisons are strict, so a touch exactly on an edge counts as outside
                        // and drags the window.
                        if (mStartX > mScrollRange.left && mStartX < mScrollRange.right &&
                            mStartY > mScrollRange.top && mStartY < mScrollRange.bottom) {
                            mIsScroll = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mIsScroll) {
                        int currentX = (int) event.getRawX();
                        int currentY = (int) event.getRawY();
                        // For example, a touch going down at raw (500,800) and moving to (520,790)
                        // shifts the window by +20 in x and -10 in y.
                        mFloatParams.x += (currentX - mTouchStartX);
                        mFloatParams.y += (currentY - mTouchStartY);
                        // Upper clamp first, then lower, so a window wider than the screen ends at
                        // 0. With a 1080 px screen and a 600 px window, x stays within 0..480.
                        mFloatParams.x = Math.min(mFloatParams.x, mWindowWidth - mFloatParams.width);
                        mFloatParams.y = Math.min(mFloatParams.y, mWindowHeight - mFloatParams.height);
                        mFloatParams.x = Math.max(0, mFloatParams.x);
                        mFloatParams.y = Math.max(0, mFloatParams.y);
                        mWindowManager.updateViewLayout(mView.get(), mFloatParams);
                        mTouchStartX = currentX;
                        mTouchStartY = currentY;
                        float dx = x - mStartX;
                        float dy = y - mStartY;
                        // Once either offset reaches 10 px, the gesture counts as a drag until the
                        // next DOWN.
                        if (Math.abs(dx) >= 10.0F || Math.abs(dy) >= 10.0F) {
                            isMove = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (!isMove) {
                        v.performClick();
                    }
                    break;
            }
            return isMove;
        }

        public void setScrollRange(boolean enable, Rect rect) {
            if (enable && (rect != null)) {
                // Copied, so later changes to the caller's Rect have no effect here.
                mScrollRange = new Rect(rect);
            } else {
                mScrollRange = null;
            }
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    // 显示悬浮窗
    @SuppressLint("ClickableViewAccessibility")
    public void  show() {
        // Design size 400x360 is centred. At mScale 1.5 on 1080x2340, the window is 600x540 at x =
        // (1080 - 600) / 2 = 240 and y = (2340 - 540) / 2 = 900.
        WindowManager.LayoutParams params = buildLayoutParams(FLOATING_APP, (int) (mWindowWidth - 400 * mScale) / 2, (int) (mWindowHeight - 360 * mScale) / 2, 400, 360);

        // Any scroll-range call dereferences this listener, so show() must run before them.
        mWebViewListener = new FloatViewMoveListener(mRootView, params);
        mWebView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // 给WebView设置拖动监听
        mWebView.setOnTouchListener(mWebViewListener);

        mWindowManager.addView(mRootView, params);
    }

    public void dismiss() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // mRootView is cleared below, so a second dismiss does nothing.
                if ((mWindowManager != null) && (mRootView != null)) {
                    Log.d("WXGameLive", "remove webview");
                    // The WebView is blanked, taken out of the view tree and destroyed before its
                    // window is removed, and the fields are cleared only afterwards.
                    mWebView.loadUrl("about:blank");
                    mWebView.clearHistory();
                    mRootView.removeView(mWebView);
                    mWebView.destroy();

                    mWindowManager.removeView(mRootView);
                    Log.d("WXGameLive", "remove webview ok");

                    mRootView = null;
                    mWebView = null;
                }
            }
        });
    }

    /**
     * Width and height are design units; for example, setSize(400,360) at mScale 1.5 gives 600x540
     * px. The position is left unchanged.
     */
    public void setSize(final int width, final int height) {
        if ((mContext != null) && (mRootView != null)) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // These are the WindowManager params given to addView, edited in place.
                    ViewGroup.LayoutParams params = mRootView.getLayoutParams();
                    params.width = (int)(width * mScale);
                    params.height = (int)(height * mScale);
                    Log.i("WXGameLive", "setSize width: " + params.width + "  height: "  + params.height);
                    mWindowManager.updateViewLayout(mRootView, params);
                }
            });
        }
    }

    public void hide(final boolean hide) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                // GONE hides the content but keeps the window attached.
                mRootView.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
        });
    }

    // 锁定区域，使该区域内的触摸事件被应用程序处理，其余区域的触摸事件都交给系统处理
    public void lock(final Rect touchRect) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            // touchRect is scaled in place, so the caller's Rect is changed; for example,
            // (0,0,100,50) at mScale 1.5 becomes (0,0,150,75).
            public void run() {
                mTouchRegion.setEmpty();
                Log.i("WXGameLive", "touchRect: " + touchRect.toString());

                touchRect.left   = (int)(touchRect.left * mScale);
                touchRect.top    = (int)(touchRect.top  * mScale);
                touchRect.right  = (int)(touchRect.right * mScale);
                touchRect.bottom = (int)(touchRect.bottom * mScale);

                mTouchRegion.op(touchRect, Region.Op.UNION);
                //监听并处理悬浮窗的触摸区域,能够保证该区域的响应事件给应用程序处理
                ViewTreeObserverReflection.removeOnComputeInternalInsetsListener(mRootView.getViewTreeObserver());
                ViewTreeObserverReflection.addOnComputeInternalInsetsListener(mRootView.getViewTreeObserver(), mInvocationHandler.getListener());
                mInvocationHandler.setTouchRegion(mTouchRegion);
            }
        });
    }

    // 解锁，使整个WebView区域的触摸事件都由悬浮窗处理
    public void unlock() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            // Widens the region to the WebView's bounds inside the root, which is the whole window
            // since the WebView fills it. The listener stays registered from lock.
            public void run() {
                mTouchRegion.setEmpty();

                Log.d("WXGameLive", "==unlock webview regrin left: " + mWebView.getLeft() +
                        " top:" + mWebView.getTop() +
                        "  right: " + mWebView.getRight() + "  Bottom: " + mWebView.getBottom());

                mTouchRegion.op(mWebView.getLeft(), mWebView.getTop(), mWebView.getRight(), mWebView.getBottom(), Region.Op.UNION);

                mInvocationHandler.setTouchRegion(mTouchRegion);
            }
        });
    }

    /**
     * Bridges the stack to the drag listener by passing a scaled copy; it returns early once
     * dismiss has cleared mRootView.
     */
    private void setScrollRange(final boolean enable, final Rect range) {
        if ((mContext == null) || (mRootView == null)) {
            return;
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enable && (range != null)) {
                    // 缩放副本，保留栈中的原始区域
                    Rect scaledRange = new Rect(range);
                    scaledRange.left = (int) (scaledRange.left * mScale);
                    scaledRange.top = (int) (scaledRange.top * mScale);
                    scaledRange.right = (int) (scaledRange.right * mScale);
                    scaledRange.bottom = (int) (scaledRange.bottom * mScale);

                    Log.d("WXGameLive", "enableScroll range: " + scaledRange.toString());
                    mWebViewListener.setScrollRange(true, scaledRange);
                } else {
                    mWebViewListener.setScrollRange(false, null);
                }
            }
        });
    }

    /**
     * Stores the caller's Rect unscaled and applies it at once as the active range.
     */
    public void pushScrollRect(Rect rect) {
        mScrollRectStack.push(rect);
        setScrollRange(true, rect);
    }

    /**
     * Drops the top rectangle and re-applies the new top. For example, after pushing A and then B,
     * one pop restores A and a second clears the range. An empty stack leaves scrolling disabled.
     */
    public void popScrollRect() {
        if (!mScrollRectStack.empty()) {
            mScrollRectStack.pop();
        } else {
            setScrollRange(false, null);
        }

        if (!mScrollRectStack.empty()) {
            setScrollRange(true, mScrollRectStack.peek());
        } else {
            setScrollRange(false, null);
        }
    }

    /**
     * Replaces the whole flags word, so callers must include FLAG_NOT_FOCUSABLE and
     * FLAG_NOT_TOUCH_MODAL themselves to keep them.
     */
    public void updateViewLayoutFlags(final int flags) {
        if ((mContext == null) || (mRootView == null)) {
            return;
        }

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) mRootView.getLayoutParams();
                params.flags = flags;
                mWindowManager.updateViewLayout(mRootView, params);
            }
        });
    }
}
