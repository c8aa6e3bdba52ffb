/*
 * Keeps one on-screen window per engine parallel world inside a FrameLayout laid over the
 * activity, and relays engine and world callbacks to those windows. World 0 is the main window
 * built in initialize; other worlds are loaded either directly through UE4.ParallelWorld or
 * through Lua bridge calls, and a ParallelLoader keyed by world ID records each load. A window is
 * built when the engine reports the world activated. Each ParallelWindow is a TextureView whose
 * Surface is handed to the engine, with a row of control buttons beneath it; a world that isn't
 * focused can be shown as a bitmap copied from rendered pixels. World callbacks post their view
 * work through runOnUiThread and share the _windows and _loaders maps and the layout cursor (_top,
 * _left, _heightstep); initialize must run before any window exists, and forceTerminate resets
 * things so the next initialize builds a fresh main window.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evrivel.ue4.luabridge.IArgument;
import com.evrivel.ue4.luabridge.IUEPlugin;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton serving both engine listener roles; initialize installs it as
 * UE4.ParallelWorld.listener and UE4.engineListener.
 */
public class ParallelWorldManager implements UE4.ParallelWorldListener, UE4.EngineListener {

    /**
     * Width and height pair used only by the _sizes table that loadOneWorld and loadOneAvatarScene
     * cycle through.
     */
    private class Size {
        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width;
        public int height;
    }

    /**
     * Load record for one world, stored in _loaders under its ID; onLoaded reads it to retry
     * failed loads, and a window built for the same ID picks it up in its constructor.
     */
    public class ParallelLoader {
        public ParallelLoader(int id) {
            this.id = id;
        }

        /**
         * Passed to UE4.ParallelWorld.load and passed again unchanged on every retry in onLoaded.
         */
        public UE4.ParallelWorld.LoadParameters parameters = new UE4.ParallelWorld.LoadParameters();
        public int id = -1;
        public int pathIndex = 0;
        /**
         * Incremented on each failed load; retries go on while it stays below _mapPaths.length, so
         * with four paths a directly loaded world gets one first attempt plus up to three retries.
         */
        public int tries = 0;
        /**
         * Set only by loadOneAvatarScene; when true, window actions go out as Lua calls instead of
         * direct UE4.ParallelWorld calls, and onLoaded makes no retries.
         */
        public boolean byLua = false;
        public ArrayList<ButtonListener> buttonListeners = new ArrayList<>();
    }

    /**
     * Supplies one extra button per entry in a loader's buttonListeners; the button's tag and
     * label come from getText, and onClik gets the world ID of the window that owns the button.
     */
    public interface ButtonListener {
        /**
         * Return the text of the button.
         */
        String getText();

        /**
         * Must run on UI thread.
         */
        void onClik(int currentID);
    }

    /**
     * TextureView that shows one world: it wraps the SurfaceTexture in a Surface for the engine,
     * keeps its own geometry in pixels, forwards input only while its world holds engine focus,
     * and can overlay a bitmap of the world while the world is not focused.
     */
    public class ParallelWindow extends TextureView implements TextureView.SurfaceTextureListener, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener {

        private ArrayList<Button> _buttons = new ArrayList<>();
        /**
         * Placement cursor for the next button: it starts at the window's bottom-left corner and
         * moves right by BUTTON_WIDTH for each button added.
         */
        private int _btnTop;
        private int _btnLeft;

        private FrameLayout.LayoutParams _layout;
        private int _worldID = -1;
        private Surface _surface = null;
        /**
         * True while the current _surface hasn't been handed to the engine with setWindow;
         * submitWindow and onSurfaceTextureAvailable clear it once they do.
         */
        private boolean _surfaceDirty = true;

        private int _top;
        private int _left;
        private int _width;
        private int _height;

        /**
         * Zero until resizeViewport first runs; after that it always lies between a small minimum
         * and the window size.
         */
        private int _viewportWidth = 0;
        private int _viewportHeight = 0;

        /**
         * Null when no loader was registered for this world ID; then isByLua is false and only the
         * five fixed buttons are built.
         */
        private ParallelLoader _loader = null;

        public ImageView imageView;
        public Bitmap bitmap;
        /**
         * Cleared by hideWindow and set by showWindow; while false, drawImage does nothing and
         * getDrawMode reports 3 instead of 1.
         */
        private boolean _drawEnabled = true;
        /**
         * Cleared when this window takes focus, so pixel frames aren't drawn over the live
         * surface, and set again when focus moves away.
         */
        public boolean bDrawImage = true;

        /**
         * Buttons are laid out 100 by 100 pixels; the same size sets the minimum window size in
         * resizeWindow and the extra row height in createLayout.
         */
        public final static int BUTTON_WIDTH = 100;
        public final static int BUTTON_HEIGHT = BUTTON_WIDTH;

        /**
         * Needs the outer manager to be initialized: super uses _activity, and setLayout adds this
         * view to _root at once. Negative IDs fail ensure, and _loader must be looked up before
         * the buttons are built so the loader's extra buttons are included.
         */
        public ParallelWindow(int worldID, FrameLayout.LayoutParams layout) {
            super(_activity);
            ensure(worldID >= 0);
            _worldID = worldID;
            _loader = _loaders.get(worldID);
            setSurfaceTextureListener(this);
            setOnClickListener(this);
            setOnFocusChangeListener(this);
            setOnKeyListener(this);
            setOnTouchListener(this);
            setLayout(layout);
            createButtons();
        }

        /**
         * The image overlay is dropped first because it was added with the old layout; after the
         * view is added or moved, the buttons are rebuilt so they sit below its new bottom edge.
         */
        private void addOrUpdateView(FrameLayout.LayoutParams layout) {
            destroyImage();
            _layout = layout;
            if (getParent() == null) {
                _root.addView(this, layout);
            } else {
                _root.updateViewLayout(this, layout);
            }
            recreateButtons();
        }

        /**
         * Each call puts the button at the cursor and then moves the cursor. Example: a window at
         * left 0, top 0, height 800 gets buttons at top 800 and left 0, 100, 200 and so on.
         */
        private Button createButton(String tag, String text, View.OnClickListener listener) {
            Button button = ParallelWorldManager.this.createButton(tag, text, listener);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT);
            layout.gravity = Gravity.TOP | Gravity.LEFT;
            layout.topMargin = _btnTop;
            layout.leftMargin = _btnLeft;
            _root.addView(button, layout);
            _btnLeft += BUTTON_WIDTH;
            return button;
        }

        /**
         * Builds five fixed controls (kill, engine window toggle, active toggle, ticking toggle,
         * dump) and then one button per loader listener. The fixed handlers look the window up in
         * _windows by ID when clicked, so they act on whatever window is registered under that ID
         * at that moment and do nothing once the world has been removed.
         */
        private void createButtons() {
            _btnTop = _top + _height;
            _btnLeft = _left;
            _buttons.add(createButton("Kill" + _worldID, "K", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParallelWindow currentWindow = _windows.get(_worldID);
                    if (currentWindow != null) {
                        currentWindow.kill();
                    }
                }
            }));
            _buttons.add(createButton("Focus" + _worldID, "W", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParallelWindow currentWindow = _windows.get(_worldID);
                    if (currentWindow != null) {
                        currentWindow.toggleWindow();
                    }
                }
            }));
            _buttons.add(createButton("Active" + _worldID, "A", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParallelWindow currentWindow = _windows.get(_worldID);
                    if (currentWindow != null) {
                        currentWindow.toggleActive();
                    }
                }
            }));
            _buttons.add(createButton("Tick" + _worldID, "T", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParallelWindow currentWindow = _windows.get(_worldID);
                    if (currentWindow != null) {
                        currentWindow.toggleTicking();
                    }
                }
            }));
            _buttons.add(createButton("Dump" + _worldID, "D", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParallelWindow currentWindow = _windows.get(_worldID);
                    if (currentWindow != null) {
                        currentWindow.dump(true);
                    }
                }
            }));
            if (_loader != null) {
                // The tag is the button text followed by "Btn" and the world ID, so two listeners
                // with the same text give the same tag.
                for (final ButtonListener btn : _loader.buttonListeners) {
                    _buttons.add(createButton(btn.getText() + "Btn" + _worldID, btn.getText(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btn.onClik(_worldID);
                        }
                    }));
                }
            }
        }

        /**
         * With _root already cleared, as after forceTerminate, only the list is emptied.
         */
        private void destroyButtons() {
            FrameLayout root = _root;
            if (root != null) {
                for (Button btn : _buttons) {
                    root.removeView(btn);
                }
            }
            _buttons.clear();
        }

        /**
         * Sends {"WorldID": id} to the Lua function; if building the JSON throws, the exception is
         * only logged and no call is made.
         */
        private void focusByLua() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("WorldID", _worldID);
                UE4.getLuaBridge().callLua("N2L_FocusWorld", jsonObject.toString());
            } catch (JSONException e) {
                logException(e);
            }
        }

        private void killByLua() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("WorldID", _worldID);
                UE4.getLuaBridge().callLua("N2L_DestroyWorld", jsonObject.toString());
            } catch (JSONException e) {
                logException(e);
            }
        }

        private void recreateButtons() {
            destroyButtons();
            createButtons();
        }

        /**
         * Sends the world ID and the wanted state, so Lua sets the state instead of toggling it.
         */
        private void setActiveByLua(boolean active) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("WorldID", _worldID);
                jsonObject.put("Active", active);
                UE4.getLuaBridge().callLua("N2L_ActivateWorld", jsonObject.toString());
            } catch (JSONException e) {
                logException(e);
            }
        }

        private void setTickingByLua(boolean ticking) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("WorldID", _worldID);
                jsonObject.put("Ticking", ticking);
                UE4.getLuaBridge().callLua("N2L_SetWorldTicking", jsonObject.toString());
            } catch (JSONException e) {
                logException(e);
            }
        }

        /**
         * Worlds loaded through Lua are activated by a Lua call and all others directly; either
         * way the window appears only when the engine later calls onActivated.
         */
        public void activate() {
            verify();
            if (isByLua()) {
                setActiveByLua(true);
            } else {
                UE4.ParallelWorld.activate(_worldID);
            }
        }

        /**
         * The view is removed at once, whichever route deactivates the world, so it disappears
         * before onDeactivated arrives.
         */
        public void deactivate() {
            verify();
            if (isByLua()) {
                setActiveByLua(false);
            } else {
                UE4.ParallelWorld.deactivate(_worldID);
            }
            hideWindow();
        }

        /**
         * Always a direct engine call; there is no Lua route for defocus.
         */
        public void defocus() {
            verify();
            UE4.ParallelWorld.defocus(_worldID);
        }

        /**
         * Removes the overlay from _root when the root still exists and drops the bitmap as well,
         * so the next pixel frame makes drawRenderTargetAsPixels allocate a new one.
         */
        public void destroyImage() {
            if (imageView != null) {
                if (_root != null) {
                    _root.removeView(imageView);
                }
                imageView = null;
            }
            bitmap = null;
        }

        public void dispose() {
            destroyButtons();
            destroyImage();
            hideWindow();
        }

        /**
         * Must run on the UI thread. It returns early while the window is hidden, while its world
         * is focused (bDrawImage false) or after termination. A newly built ImageView is always
         * added; an existing one is removed and added again only when asked, so it picks up the
         * current _layout.
         */
        public void drawImage(boolean bRecreateImage) {
            if (!_drawEnabled) {
                return;
            }
            if (!bDrawImage) {
                return;
            }
            if (_activity == null) {
                return;
            }
            if (imageView == null) {
                imageView = new ImageView(_activity);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setBackgroundColor(Color.BLACK);
                bRecreateImage = true;
            } else if (bRecreateImage) {
                _root.removeView(imageView);
            }
            if (bRecreateImage) {
                _root.addView(imageView, _layout);
            }
            imageView.setImageBitmap(bitmap);
        }

        public void dump() {
            dump(false);
        }

        /**
         * Passing true skips the rendering thread; the D button does that, while the no-argument
         * form passes false.
         */
        public void dump(boolean skipRenderingThread) {
            verify();
            UE4.ParallelWorld.dump(_worldID, skipRenderingThread);
        }

        /**
         * Stops at once when the engine refuses focus. Otherwise the window that holds focus now
         * goes back to drawing images, this one drops its image and stops drawing them, and the
         * main window hands over its surface first if that surface is still dirty.
         */
        public void focus() {
            verify();

            if (!UE4.ParallelWorld.canFocus(_worldID)) {
                return;
            }

            getFocusedWindow().bDrawImage = true;
            destroyImage();
            bDrawImage = false;
            if( isMain() ) {
                submitWindow();
            }

            if (isByLua()) {
                focusByLua();
            } else {
                UE4.ParallelWorld.focus(_worldID);
            }
        }

        /**
         * The two numbers are passed to UE4.ParallelWorld.setDrawMode as they are.
         */
        public int getDrawMode() {
            return _drawEnabled ? 1 : 3;
        }

        public Surface getSurface() {
            return _surface;
        }

        public int getViewportHeight() {
            return _viewportHeight;
        }

        public int getViewportWidth() {
            return _viewportWidth;
        }

        public int getWindowHeight() {
            return _height;
        }

        public int getWindowLeft() {
            return _left;
        }

        public int getWindowTop() {
            return _top;
        }

        public int getWindowWidth() {
            return _width;
        }

        public int getWorldID() {
            return _worldID;
        }

        /**
         * Removing the TextureView from the hierarchy releases its SurfaceTexture, which leads to
         * onSurfaceTextureDestroyed; the buttons stay on screen, since only dispose removes them.
         */
        public void hideWindow() {
            FrameLayout root = _root;
            if (root != null) {
                root.removeView(this);
            }
            _drawEnabled = false;
        }

        /**
         * Combines the manager's suspend and terminate flags with the engine's state; engine calls
         * made from surface callbacks and draw-mode changes run only while this is true.
         */
        public boolean isAwake() {
            return !_suspended && !_terminated && UE4.engineActive && !UE4.enginePurged;
        }

        public boolean isByLua() {
            return _loader != null ? _loader.byLua : false;
        }

        /**
         * Overrides View.isFocused to report engine focus for this world, so any caller of
         * isFocused gets that and not Android view focus.
         */
        @Override
        public boolean isFocused() {
            return UE4.ParallelWorld.isFocusedID(_worldID);
        }

        public boolean isMain() {
            return _worldID == 0;
        }

        /**
         * The main window's surface is handed over first when it is still dirty. This window is
         * not removed here; onKilled disposes it and takes it out of _windows once the engine
         * reports the kill.
         */
        public void kill() {
            verify();
            if (_mainWindow != null) {
                _mainWindow.submitWindow();
            }
            if (isByLua()) {
                killByLua();
            } else {
                UE4.ParallelWorld.kill(_worldID);
            }
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent ev) {
            return false;
        }

        /**
         * Key events reach the engine only while this world has focus; the event is always passed
         * on to the default TextureView handling as well.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent ev) {
            verify();
            if (isFocused()) {
                UE4.inputEvent(ev);
            }
            return super.onKeyDown(keyCode, ev);
        }

        /**
         * Once the engine is initialized and active and the window is awake, the new surface is
         * handed over at once and the window takes focus if it doesn't have it. Before engine
         * startup the focused window's surface becomes the engine's initial window. Otherwise the
         * surface stays dirty until submitWindow delivers it.
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            verify();
            log("World: " + _worldID + " Window's surface is created.");
            _surfaceDirty = true;
            _surface = new Surface(surface);
            if ( UE4.engineInited && UE4.engineActive ) {
                if ( isAwake() ) {
                    UE4.ParallelWorld.setWindow(_worldID, _surface);
                    _surfaceDirty = false;
                    if (!isFocused()) {
                        focus();
                    }
                }

            } else {
                if (isFocused()) {
                    UE4.initWindow(_surface);
                }
            }
        }

        /**
         * The focused world renders into the engine's main window, so its loss goes through
         * terminateWindow; other worlds only clear their own window. Returning true lets
         * TextureView release the SurfaceTexture, and the engine is told before the Surface is
         * released.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            verify();
            ensure(UE4.engineInited);
            log("World: " + _worldID + " Window's surface is destroyed.");
            if ( isAwake() ) {
                if (isFocused()) {
                    UE4.terminateWindow(_activity);
                } else {
                    UE4.ParallelWorld.clearWindow(_worldID);
                }
            }
            _surfaceDirty = true;
            _surface.release();
            _surface = null;
            return true;
        }

        /**
         * The old Surface is released and replaced. For the focused world the engine's main window
         * is resized and the surface stays dirty, so the next submitWindow sets it as well; an
         * unfocused world gets its new surface and size at once and is marked clean.
         */
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            verify();
            ensure(UE4.engineInited);
            log("World: " + _worldID + " Window's surface is resized.");
            _surfaceDirty = true;
            _surface.release();
            _surface = new Surface(surface);
            if ( isAwake() ) {
                if (isFocused()) {
                    UE4.resizeWindow(_surface);
                } else {
                    UE4.ParallelWorld.resizeWindow(_worldID, _surface, width, height);
                    _surfaceDirty = false;
                }
            }
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        /**
         * While focused, touches go to the engine and are consumed; otherwise the touch asks for
         * focus and isn't consumed, so the first touch on an unfocused window only tries to switch
         * focus.
         */
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            verify();
            if (isFocused()) {
                UE4.inputEvent(ev);
                return true;
            }
            focus();
            return false;
        }

        public void onWorldFocusGained() {
            destroyImage();
        }

        public void onWorldFocusLost() {
            bDrawImage = true;
        }

        /**
         * Each call starts again from the window size, not the current viewport, so repeating the
         * same deltas doesn't keep shrinking it. Example: window 600 by 800 with deltas -50 and
         * -100 gives a 550 by 700 viewport, and setViewport gets the leftover 50 and 100 before
         * the size; a second identical call changes nothing and makes no engine call.
         */
        public void resizeViewport(int deltaWidth, int deltaHeight) {
            verify();
            int oldViewportWidth = _viewportWidth;
            int oldViewportHeight = _viewportHeight;
            // The viewport is derived from the window size plus the deltas
            _viewportWidth = _width + deltaWidth;
            _viewportHeight = _height + deltaHeight;
            // Results of zero or less fall back to 5 wide or 10 high, and positive deltas can't
            // make the viewport bigger than the window.
            if (_viewportWidth <= 0) {
                _viewportWidth = 5;
            } else if (_viewportWidth > _width) {
                _viewportWidth = _width;
            }
            if (_viewportHeight <= 0) {
                _viewportHeight = 10;
            } else if (_viewportHeight > _height) {
                _viewportHeight = _height;
            }
            if (_viewportWidth != oldViewportWidth || _viewportHeight != oldViewportHeight) {
                UE4.ParallelWorld.setViewport(_worldID, _width - _viewportWidth, _height - _viewportHeight, _viewportWidth, _viewportHeight, true, false);
            }
        }

        /**
         * Changes the window size by the given deltas and optionally
         * reallocates the backbuffer.
         */
        public void resizeWindow(int deltaWidth, int deltaHeight, boolean reallocBackbufer) {
            verify();
            // Results of zero or less fall back to 50 wide (half a button) or 100 high. Example:
            // the default resizeWindows deltas of -50 and -100 take 300 by 500 to 250 by 400;
            // repeated calls reach 50 by 100, then 0 and 0, which fall back to 50 and 100 again.
            int newWidth = _width + deltaWidth;  
            if (newWidth <= 0) {
                newWidth = BUTTON_WIDTH / 2;
            }
            int newHeight = _height + deltaHeight;
            if (newHeight <= 0) {
                newHeight = BUTTON_HEIGHT;
            }
            // The log line shows the size before the change. The engine window for this world is
            // cleared and the view is laid out again, which rebuilds the buttons and drops any
            // image overlay.
            if (_width != newWidth || _height != newHeight) {
                log("World: " + _worldID + " resizeWindow Width: " + _width + " Height: " + _height);
                _width = newWidth;
                _height = newHeight;
                if (reallocBackbufer) {
                    UE4.ParallelWorld.resizeBackbuffer(_worldID, newWidth, newHeight);
                }
                UE4.ParallelWorld.clearWindow(_worldID);
                setPositionAndSize(_top, _left, _width, _height);
            }
        }

        /**
         * Sets the state directly where toggleActive flips it; Lua worlds get the wanted state in
         * the message.
         */
        public void setActive(boolean active) {
            verify();
            if (isByLua()) {
                setActiveByLua(active);
            } else {
                if (active) {
                    UE4.ParallelWorld.activate(_worldID);
                } else {
                    UE4.ParallelWorld.deactivate(_worldID);
                }
            }
        }

        /**
         * Only the flag and the engine draw mode change here; unlike hideWindow and showWindow,
         * the view stays where it is in the hierarchy.
         */
        public void setDrawEnabled(boolean drawEnabled) {
            _drawEnabled = drawEnabled;
            if (isAwake()) {
                UE4.ParallelWorld.setDrawMode(_worldID, getDrawMode());
            }
        }

        /**
         * Copies the layout's margins and size into the window's own geometry, so the size must be
         * given in real pixels; this geometry drives button placement, clone and showWindow.
         */
        public void setLayout(FrameLayout.LayoutParams layout) {
            _width = layout.width;
            _height = layout.height;
            _top = layout.topMargin;
            _left = layout.leftMargin;
            addOrUpdateView(layout);
        }

        /**
         * Builds top-left anchored params from the given values; the log line prints the stored
         * width and height, not the new ones.
         */
        public void setPositionAndSize(int top, int left, int width, int height) {
            log("World: " + _worldID + " setPositionAndSize Top:" + top + " Left: " + left + " Width: " + _width + " Height: " + _height);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
            layout.gravity = Gravity.TOP | Gravity.LEFT;
            layout.topMargin = top;
            layout.leftMargin = left;
            setLayout(layout);
        }

        public void setTicking(boolean ticking) {
            verify();
            if (isByLua()) {
                setTickingByLua(ticking);
            } else {
                UE4.ParallelWorld.setTicking(_worldID, ticking);
            }
        }

        /**
         * Changes only the stored value; drawRenderTargetAsPixels uses these setters to follow the
         * size of incoming frames, and the next re-layout then uses that size.
         */
        public void setWindowHeight(int height) {
            _height = height;
        }

        public void setWindowWidth(int width) {
            _width = width;
        }

        /**
         * Adds the view back with the stored geometry and re-enables image drawing; the engine's
         * draw mode isn't changed here.
         */
        public void showWindow() {
            setPositionAndSize(_top, _left, _width, _height);
            _drawEnabled = true;
        }

        public String stringify() {
            verify();
            return UE4.ParallelWorld.stringify(_worldID);
        }

        /**
         * Notify UE framework to reallocate window because of surface changes.
         */
        public void submitWindow() {
            verify();
            if (_surfaceDirty) {
                UE4.ParallelWorld.setWindow(_worldID, _surface);
                _surfaceDirty = false;
            }
        }

        /**
         * Lua worlds are sent the inverse of the engine's current active state; others are toggled
         * by the engine.
         */
        public void toggleActive() {
            verify();
            if (isByLua()) {
                setActiveByLua(!UE4.ParallelWorld.isActive(_worldID));
            } else {
                UE4.ParallelWorld.toggleActive(_worldID);
            }
        }

        public void toggleTicking() {
            verify();
            if (isByLua()) {
                setTickingByLua(!UE4.ParallelWorld.isTicking(_worldID));
            } else {
                UE4.ParallelWorld.toggleTicking(_worldID);
            }
        }

        /**
         * Always a direct engine call: it flips whether the engine holds a surface for this world,
         * handing over the current _surface when it doesn't.
         */
        public void toggleWindow() {
            if (UE4.ParallelWorld.hasWindow(_worldID)) {
                UE4.ParallelWorld.clearWindow(_worldID);
            } else {
                UE4.ParallelWorld.setWindow(_worldID, _surface);
            }
        }

        /**
         * Every engine-facing method calls this first; it holds as long as the window was built
         * with a non-negative ID.
         */
        public void verify() {
            ensure(_worldID >= 0);
        }

        /**
         * The copy keeps only the ID and size; its position comes from the next createLayout slot,
         * and building it adds a new view and buttons to the current _root.
         */
        @Override
        public ParallelWindow clone() {
            return new ParallelWindow(_worldID, createLayout(_width, _height));
        }
    }

    /**
     * Receives the engine lifecycle events that this manager forwards, plus onFirstFrame, which
     * comes from a Lua event handled by the plugin set up in initialize.
     */
    public interface WorldListener {
        void onEngineActivated();

        void onEngineInited(boolean runningNormally);

        void onEnginePurged();

        void onEnginePurging();

        void onEngineRecovered();

        void onEngineRecovering();

        void onEngineSuspended();

        void onFirstFrame(ParallelWindow window);
    }

    /**
     * Draw mode given to every loader created here.
     */
    public static final int DEFAULT_DRAW_MODE = 1;

    /**
     * onLoaded compares this to a _mapPaths entry with ==, which matches because equal string
     * literals are interned and so are the same object.
     */
    final static String EMPTY_MAP_PATH = "/Game/CMShow/Maps/EmptyMap_ParallelWorld";

    private Activity _activity;

    private static ParallelWorldManager _singleton;

    /**
     * The instance is built on first call and kept; forceTerminate doesn't clear it, so later
     * calls reuse the same manager.
     */
    public static ParallelWorldManager getSingleton() {
        if (_singleton == null) {
            _singleton = new ParallelWorldManager();
        }
        return _singleton;
    }

    /**
     * Registered with the Lua bridge in initialize and removed in forceTerminate.
     */
    private IUEPlugin _UEPlugin = null;

    private FrameLayout _root;
    private ParallelWindow _mainWindow;
    private boolean _suspended = false;
    private boolean _terminated = false;
    /**
     * After the first initialize, further calls only rebuild windows into the new root instead of
     * registering listeners again.
     */
    private boolean _inited = false;

    private Map<Integer, ParallelLoader> _loaders = new HashMap<>();
    /**
     * A ConcurrentHashMap because drawRenderTargetAsPixels reads it directly on the calling
     * thread, while UI-thread runnables add and remove entries.
     */
    private Map<Integer, ParallelWindow> _windows = new ConcurrentHashMap<>();

    public WorldListener worldListener = null;

    /**
     * Pending start position for createLayout, with -1 meaning none; createLayout uses it once and
     * resets it. killAll and recreateWindows point it just right of the main window.
     */
    public int initialTop = -1;
    public int initialLeft = -1;

    /**
     * Layout cursor: _left is the next x position, _top the top of the current row, and
     * _heightstep the tallest window plus button row placed in that row.
     */
    private int _top = 0;
    private int _left = 0;
    private int _heightstep = 0;

    public boolean bCanDrawRenderTarget = true;

    /**
     * Cycled in order by getMapPathIndex for loadOneWorld and for load retries; the last entry is
     * the same string as EMPTY_MAP_PATH.
     */
    private String[] _mapPaths = new String[] {
        "/Game/CMShow/ParallelWorld/Maps/Actors_Startup",
        "/Game/CMShow/ParallelWorld/Maps/Actors_SecondaryWorld",
        "/Game/CMShow/ParallelWorld/Maps/Hello_Startup",
        "/Game/CMShow/Maps/EmptyMap_ParallelWorld"
    };

    private Size[] _sizes = new Size[] {
        new Size(300, 500),
        new Size(400, 600),
        new Size(500, 700),
        new Size(600, 700)
    };

    private int _sizei = 0;

    private int _pathi = 0;

    /**
     * A second loader for the same world ID fails the ensure check.
     */
    private ParallelLoader createParallelLoader(int worldID) {
        ensure(_loaders.get(worldID) == null, "worldID already exists!");
        ParallelLoader loader = new ParallelLoader(worldID);
        _loaders.put(worldID, loader);
        return loader;
    }

    /**
     * Both overloads hand the check to UE4.ensure; this one passes "Unknown" as the message.
     */
    public static void ensure(boolean expr) {
        UE4.ensure(expr, "Unknown");
    }

    public static void ensure(boolean expr, String errstr) {
        UE4.ensure(expr, errstr);
    }

    /**
     * The Lua call sits outside the try, so it still runs if building the JSON throws, carrying
     * whatever keys were added before the error.
     */
    private void enterAvatarScene(int worldID) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ViewType", UE4.ZPLAN_PAGE_TYPE_POTO);
            jsonObject.put("WorldID", worldID);
            jsonObject.put("SkipHotPatch", true);
        } catch (JSONException e) {
            logException(e);
        }
        UE4.getLuaBridge().callLua("N2L_EnterAvatarScene", jsonObject.toString());
    }

    /**
     * Reads the default display's metrics; when the activity has no window manager it returns a
     * fixed fallback height.
     */
    public static int getScreenHeight(Activity activity) {
        ensure(activity != null);
        if (activity.getWindowManager() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm.heightPixels;
        }
        return 1800;
    }

    public int getScreenHeight() {
        return getScreenHeight(_activity);
    }

    public static int getScreenWidth(Activity activity) {
        ensure(activity != null);
        if (activity.getWindowManager() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            return dm.widthPixels;
        }
        return 1000;
    }

    public int getScreenWidth() {
        return getScreenWidth(_activity);
    }

    public static void log(String message) {
        UE4.Log.debug("JavaParallelWorldManager -> " + message);
    }

    /**
     * Logs only the exception message, without a stack trace.
     */
    public static void logException(Exception e) {
        log(e.getMessage());
    }

    /**
     * Used when initialize runs again with a new root. The cursor is reset and the pending
     * position cleared so the main window's clone takes the first slot at the top-left; the other
     * worlds' clones then follow to its right. The map is rebuilt so it holds only the clones.
     */
    private void recreateWindows() {
        ensure(_mainWindow != null);

        _heightstep = 0;
        _left = 0;
        _top = 0;

        initialTop = -1;
        initialLeft = -1;

        _mainWindow = _mainWindow.clone();
        initialTop = _mainWindow.getWindowTop();
        initialLeft = _mainWindow.getWindowLeft() + _mainWindow.getWindowWidth();

        ArrayList<ParallelWindow> windows = new ArrayList<>();
        windows.addAll(_windows.values());
        _windows.clear();
        _windows.put(_mainWindow.getWorldID(), _mainWindow);

        for (ParallelWindow window : windows) {
            if (!window.isMain()) {
                _windows.put(window.getWorldID(), window.clone());
            }
        }
    }

    /**
     * The flag is returned at once; when drawing is not allowed, the window's image is also
     * removed later on the UI thread.
     */
    @Override
    public boolean canDrawRenderTarget(final int worldID, int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ParallelWindow currentWindow = _windows.get(worldID);
                if (currentWindow != null && !bCanDrawRenderTarget) {
                    currentWindow.destroyImage();
                }

            }
        });
        return bCanDrawRenderTarget;
    }

    public Button createButton(String tag, String text, View.OnClickListener listener)  {
        return createButton(_activity, tag, text, listener);
    }

    /**
     * A pending initial position moves the cursor once and is then cleared, so later windows
     * continue from that point.
     */
    public FrameLayout.LayoutParams createLayout(int width, int height) {
        if (initialTop != -1 && initialLeft != -1) {
            _top = initialTop;
            _left = initialLeft;
            initialTop = initialLeft = -1;
        }
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
        layout.gravity = Gravity.TOP | Gravity.LEFT;
        // Windows fill a row left to right and wrap when one would pass the screen edge by more
        // than 100 pixels. Example on a 1080-wide screen: 600 by 800 goes at (0,0) and sets the
        // row step to 900; 300 by 500 goes at left 600; 400 by 600 would end at 1300, above 1180,
        // so it wraps to top 900, left 0.
        if (_left + width > getScreenWidth() + 100) {
            _left = 0;
            _top += _heightstep;
            _heightstep = 0;
        }
        // A window that would pass the bottom by more than 100 pixels starts over at the top-left,
        // on top of earlier windows.
        if (_top + height > getScreenHeight() + 100) {
            _left = 0;
            _top = 0;
            _heightstep = 0;
        }
        layout.topMargin = _top;
        layout.leftMargin = _left;
        _left += width;
        // The row step includes BUTTON_HEIGHT so the next row clears this row's buttons.
        if (_heightstep < height + ParallelWindow.BUTTON_HEIGHT) {
            _heightstep = height + ParallelWindow.BUTTON_HEIGHT;
        }
        return layout;
    }

    /**
     * A blocking Lua call; it returns the reply's WorldID, or -1 when there is no reply, the reply
     * isn't valid JSON or the key is absent. DrawMode 0 is asked for at creation.
     */
    public int createWorldByLua(int windowWidth, int windowHeight) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Width", windowWidth);
            jsonObject.put("Height", windowHeight);
            jsonObject.put("DrawMode", 0);
        } catch (JSONException e) {
            logException(e);
        }
        String retString = UE4.getLuaBridge().callLuaSync("N2L_CreateWorld", jsonObject.toString());
        if (retString != null) {
            try {
                JSONObject retObject = new JSONObject(retString);
                log("N2L_CreateWorld ret : " + retObject.toString());
                return retObject.optInt("WorldID", -1);
            } catch (JSONException e) {
                logException(e);
            }
        }
        return -1;
    }

    /**
     * Ignored when it comes from another activity while one is set; windows are disposed but stay
     * in _windows.
     */
    public void dispose(Activity activity) {
        if (_activity != activity && _activity != null) {
            return;
        }

        for (ParallelWindow window : _windows.values()) {
            window.dispose();
        }
    }

    @Override
    public void drawRenderTargetAsFramebuffer(final int worldID, final int textureID, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * The pixels are copied on the calling thread into a cached ARGB_8888 bitmap, which is
     * replaced when the frame size changes or none exists; the bytes must cover width * height *
     * 4, for example 600,000 for 300 by 500, or copyPixelsFromBuffer throws. Only the display step
     * is posted to the UI thread.
     */
    @Override
    public void drawRenderTargetAsPixels(final int worldID, byte[] bytes, final int width, final int height) {
        ParallelWindow currentWindow = _windows.get(worldID);
        if (currentWindow == null) {
            return;
        }

        Bitmap bitmap = currentWindow.bitmap;
        final boolean bRecreateImage = currentWindow.getWindowWidth() != width || currentWindow.getWindowHeight() != height || bitmap == null;
        // These are the window's layout fields, so a later re-layout will use the frame size.
        currentWindow.setWindowWidth(width);
        currentWindow.setWindowHeight(height);
        if (bRecreateImage) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            currentWindow.bitmap = bitmap;
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looked up again because the world may have been killed and removed before the
                // runnable runs.
                ParallelWindow currentWindow = _windows.get(worldID);
                if (currentWindow != null) {
                    currentWindow.drawImage(bRecreateImage);
                }
            }
        });
    }

    public void forceTerminate() {
        // _terminated is set before killAll so that killAll also clears world 0's window. killAll
        // still reads _mainWindow, which is why _root and _mainWindow are nulled only afterwards.
        // Worlds killed through Lua leave the map only when Lua answers, so the map is emptied
        // here. Clearing _inited makes the next initialize build a fresh main window.
        _terminated = true;
        UE4.setCMShowEngineInitFinishListener(null);
        // Once removed, first-frame events from Lua no longer reach this manager.
        if (_UEPlugin != null) {
            UE4.getLuaBridge().removePlugin(_UEPlugin);
            _UEPlugin = null;
        }
        killAll();
        _mainWindow.dispose();
        _windows.clear();
        _root = null;
        _mainWindow = null;
        worldListener = null;
        UE4.forceClearWindow();
        _activity = null;
        _inited = false;
    }

    /**
     * Returns null when the engine's focused ID has no registered window.
     */
    public ParallelWindow getFocusedWindow() {
        return _windows.get(UE4.ParallelWorld.focusedID);
    }

    public int getFocusedWorldID() {
        return UE4.ParallelWorld.getFocusedID();
    }

    public ParallelWindow getMainWindow() {
        return _mainWindow;
    }

    /**
     * Round robin: successive calls return 0, 1, 2, 3, 0 and so on.
     */
    public int getMapPathIndex() {
        int index = _pathi;
        _pathi = (_pathi + 1) % _mapPaths.length;
        return index;
    }

    public FrameLayout getRoot() {
        return _root;
    }

    public boolean hasWindow(int worldID) {
        return _windows.get(worldID) != null;
    }

    /**
     * Every call clears the suspend and terminate flags and switches to the given activity and
     * root before anything else, so the windows built or cloned below attach to the new root.
     */
    public void initialize(Activity activity, FrameLayout root) {
        _suspended = false;
        _terminated = false;

        _root = root;
        _activity = activity;

        if (_inited) {
            recreateWindows();
            return;
        }

        worldListener = null;

        UE4.ParallelWorld.listener = this;
        // This init-finish listener only logs; engine lifecycle events arrive through
        // engineListener set just below.
        UE4.setCMShowEngineInitFinishListener(new GameActivityThunk.CMShowEngineInitFinishListener() {

            @Override
            public void onEngineInitFinish(boolean isSuccess) {
                log("onEngineInitFinish");

            }
        });
        UE4.engineListener = this;
        // Listens for one Lua event and returns null for every event. A first-frame event whose
        // WorldID matches a registered window is passed to worldListener; malformed JSON is only
        // logged.
        _UEPlugin = new IUEPlugin() {
            @Override
            public List<String> getEvents() {
                List<String> result = new ArrayList<>();
                result.add("L2N_NotifyEngineFirstFrame");
                return result;
            }

            @Override
            public String handleEvent(String eventName, IArgument argument) {

                String result = null;
                if (eventName.equals("L2N_NotifyEngineFirstFrame")) {
                    try {
                        JSONObject retObject = new JSONObject(argument.getParams());
                        if (retObject.has("WorldID")) {
                            int worldID = retObject.getInt("WorldID");
                            ParallelWindow currentWindow = _windows.get(worldID);
                            if (currentWindow != null) {
                                log("World: " + worldID + " first frame");
                                if (worldListener != null) {
                                    worldListener.onFirstFrame(currentWindow);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        logException(e);
                    }
                }
                return result;
            }

        };

        UE4.getLuaBridge().registerPlugin(_UEPlugin);

        ensure(_mainWindow == null);
        // The main window is always world 0 at 600 by 800 and takes the first layout slot.
        _mainWindow = new ParallelWindow(0, createLayout(600, 800));
        _windows.put(_mainWindow.getWorldID(), _mainWindow);

        _inited = true;
    }

    public boolean isTerminated() {
        return _terminated;
    }

    public void killAll() {
        // Iterates over a copy because kills can lead to onKilled removing entries from _windows.
        ArrayList<ParallelWindow> windows = new ArrayList<>();
        windows.addAll(_windows.values());
        for (ParallelWindow window : windows) {
            if (window != _mainWindow) {
                UE4.ParallelWorld.clearWindow(window.getWorldID());
                window.kill();
            }
        }
        // World 0's engine window is cleared only during termination and only while the engine is
        // active; otherwise the main world keeps its surface.
        if (_terminated) {
            if (UE4.engineActive) {
                UE4.ParallelWorld.clearWindow(0);
            }
        }
        // The cursor and both size and path rotations start over, and the next window is placed
        // just right of the main window.
        _heightstep = 0;
        _left = 0;
        _top = 0;
        _sizei = 0;
        _pathi = 0;

        initialTop = _mainWindow.getWindowTop();
        initialLeft = _mainWindow.getWindowLeft() + _mainWindow.getWindowWidth();
    }

    /**
     * Uses the current size entry, then advances the index with wrap-around; with four sizes index
     * 3 goes back to 0.
     */
    public ParallelLoader loadOneAvatarScene(boolean bLazyLoad) {
        ParallelLoader result = loadOneAvatarScene(_sizes[_sizei].width, _sizes[_sizei].height, bLazyLoad);
        _sizei = ++_sizei % _sizes.length;
        return result;
    }

    public ParallelLoader loadOneAvatarScene(int windowWidth, int windowHeight, boolean bLazyLoad) {
        int worldID = createWorldByLua(windowWidth, windowHeight);
        // Zero counts as failure as well as -1, since 0 is the main world.
        if (worldID <= 0) {
            return null;
        }
        ParallelLoader loader = createParallelLoader(worldID);
        // pathIndex stays 0 because Lua picks the scene, so onLoaded's retry and empty-map paths
        // don't apply.
        loader.byLua = true;
        loader.parameters.drawMode = DEFAULT_DRAW_MODE;
        loader.parameters.windowWidth = windowWidth;
        loader.parameters.windowHeight = windowHeight;
        loader.parameters.bDuplicateOnLoad = bLazyLoad;
        enterAvatarScene(worldID);
        return loader;
    }

    public void loadOneWorld(boolean bLazyLoad) {
        // The returned ID is registered at once so onLoaded can find the loader; the size index
        // advances only after the load call.
        int worldID = UE4.ParallelWorld.create();
        ParallelLoader loader = createParallelLoader(worldID);
        loader.pathIndex = getMapPathIndex();
        loader.parameters.drawMode = DEFAULT_DRAW_MODE;
        loader.parameters.windowWidth = _sizes[_sizei].width;
        loader.parameters.windowHeight = _sizes[_sizei].height;
        loader.parameters.bDuplicateOnLoad = bLazyLoad;
        UE4.ParallelWorld.load(worldID, _mapPaths[loader.pathIndex], loader.parameters);
        _sizei = ++_sizei % _sizes.length;
    }

    @Override
    public void onActivated(final int worldID, final boolean bFocused, final int windowWidth, final int windowHeight) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("World: " + worldID + " onActivated");
                // A focused world already shows in its own window, so only its draw mode is pushed
                // to the engine, taken from the focused window and only while the engine is
                // active.
                if (bFocused) {
                    ensure(UE4.ParallelWorld.focusedID == worldID);
                    if (UE4.engineActive) {
                        UE4.ParallelWorld.setDrawMode(worldID, getFocusedWindow().getDrawMode());
                    }
                    return;
                }

                // The first activation of an unfocused world builds its window at the next layout
                // slot; later activations show the existing window again.
                ParallelWindow window = _windows.get(worldID);
                if (window == null) {
                    FrameLayout.LayoutParams layout = createLayout(windowWidth, windowHeight);
                    window = new ParallelWindow(worldID, layout);
                    _windows.put(worldID, window);
                } else {
                    window.showWindow();
                }
            }
        });
    }

    @Override
    public void onDeactivated(final int worldID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("World: " + worldID + " onDeactivated");
                // The window stays in _windows so a later onActivated can show it again.
                ParallelWindow window = _windows.get(worldID);
                if (window != null) {
                    window.hideWindow();
                }
            }
        });
    }

    @Override
    public void onDrawModeChanged(final int worldID, final int oldDrawMode, final int newDrawMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("World: " + worldID + " onDrawModeChanged from " + oldDrawMode + " to " + newDrawMode);
            }
        });
    }

    @Override
    public void onEngineActivated() {
        log("onEngineActivated");
        if (worldListener != null) {
            worldListener.onEngineActivated();
        }

        // After notifying the listener, dirty surfaces are handed to the engine.
        submit();
    }

    @Override
    public void onEngineInited(boolean succeed) {
        log("onEngineInited");
        if (worldListener != null) {
            worldListener.onEngineInited(succeed);
        }
        submit();

    }

    @Override
    public void onEnginePurged() {
        log("onEnginePurged");

        if (worldListener != null) {
            worldListener.onEnginePurged();
        }
    }

    @Override
    public void onEnginePurging() {
        log("onEnginePurging");
        if (worldListener != null) {
            worldListener.onEnginePurging();
        }
    }

    @Override
    public void onEngineRecovered() {
        log("onEngineRecovered");
        if (worldListener != null) {
            worldListener.onEngineRecovered();
        }
    }

    @Override
    public void onEngineRecovering() {
        log("onEngineRecovering");
        if (worldListener != null) {
            worldListener.onEngineRecovering();
        }
    }

    @Override
    public void onEngineSuspended() {
        log("onEngineSuspended");
        if (worldListener != null) {
            worldListener.onEngineSuspended();
        }
    }

    @Override
    public void onFocusChanged(final int oldFocusWorldID, final int newFocusWorldID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After forceTerminate clears _activity, focus changes are ignored.
                if (_activity == null) {
                    return;
                }

                log("World onFocusChanged from WorldID: " + oldFocusWorldID + " to WorldID: " + newFocusWorldID);

                // Both worlds must already have registered windows, otherwise ensure fails.
                ParallelWindow oldFocusBox = _windows.get(oldFocusWorldID);
                ensure(oldFocusBox != null, "Old Focused ParallelWorld must exist.");
                ensure(oldFocusBox.getWorldID() == oldFocusWorldID);

                ParallelWindow newFocusBox = _windows.get(newFocusWorldID);
                ensure(newFocusBox != null, "New Focused ParallelWorld must exist.");
                ensure(newFocusBox.getWorldID() == newFocusWorldID);

                // The old world goes back to drawing images and the new one drops its overlay; the
                // old world's draw mode is then pushed only if its window is awake.
                oldFocusBox.onWorldFocusLost();
                newFocusBox.onWorldFocusGained();

                if (oldFocusBox.isAwake()) {
                    UE4.ParallelWorld.setDrawMode(oldFocusWorldID, oldFocusBox.getDrawMode());
                }
            }
        });
    }

    @Override
    public void onInited(final int worldID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("World: " + worldID + " onInited");

                // Before the engine is active the surface stays dirty; onEngineActivated will
                // submit it later.
                if (!UE4.engineActive) {
                    return;
                }
                ParallelWindow window = _windows.get(worldID);
                if (window != null) {
                    window.submitWindow();
                }
            }
        });

    }

    @Override
    public void onKilled(final int worldID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("World: " + worldID + " onKilled");
                ParallelWindow window = _windows.get(worldID);
                if (window != null) {
                    // Disposing removes the view, buttons and image; the loader entry in _loaders
                    // is left in place.
                    window.dispose();
                    _windows.remove(worldID);
                }
            }

        });
    }

    @Override
    public void onLoaded(final int worldID, final boolean succeed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ParallelLoader loader = _loaders.get(worldID);
                if (loader == null) {
                    return;
                }

                // Directly loaded worlds retry with the next path from the shared rotation, which
                // other loads also advance, so a retry may skip paths. Lua-loaded worlds never
                // retry.
                if (!succeed) {
                    if (!loader.byLua && ++loader.tries < _mapPaths.length) {
                        loader.pathIndex = getMapPathIndex();
                        UE4.ParallelWorld.load(loader.id, _mapPaths[loader.pathIndex], loader.parameters);
                        return;
                    }
                } else {
                    // Loading a world onto the empty map adds a loading panel widget to it.
                    if (_mapPaths[loader.pathIndex] == EMPTY_MAP_PATH) {
                        UE4.ParallelWorld.createWidget(worldID, "/Game/CMShow/GitCMShow/UI/Loading/LoadingPanel");
                    }
                }

                // Only a final failure drops the loader; a successful load keeps it for the
                // window's buttons and the Lua routing.
                if (!succeed) {
                    _loaders.remove(loader.id);
                }
            }
        });
    }

    @Override
    public void onNativeWindowChanged(final int worldID) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("World: " + worldID + " onNativeWindowChanged");
            }
        });
    }

    public void resizeViewports(int deltaWidth, int deltaHeight) {
        for (ParallelWindow window : _windows.values()) {
            window.resizeViewport(deltaWidth, deltaHeight);
        }
    }

    public void resizeWindows() {
        // Shrinks each window by half a button in width and one button in height, without
        // reallocating backbuffers.
        this.resizeWindows(-ParallelWindow.BUTTON_WIDTH / 2, -ParallelWindow.BUTTON_HEIGHT, false);
    }

    public void resizeWindows(int deltaWidth, int deltaHeight, boolean reallocBackbufer) {
        for (ParallelWindow window : _windows.values()) {
            window.resizeWindow(deltaWidth, deltaHeight, reallocBackbufer);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        UE4.runOnUiThread(runnable);
    }

    /**
     * Notify UE framework to reallocate windows because of surface changes.
     */
    public void submit() {
        // Does nothing until the engine is both initialized and active; after all surfaces are
        // submitted, the focused window's draw mode is sent to the engine.
        if (UE4.engineInited) {
            if (UE4.engineActive) {
                for (ParallelWindow window : _windows.values()) {
                    window.submitWindow();
                }
                UE4.ParallelWorld.setDrawMode(getFocusedWindow().getWorldID(), getFocusedWindow().getDrawMode());
            }
        }
    }

    public void suspend(Activity activity) {
        // Calls from another activity are ignored while one is set; only initialize clears the
        // flag again.
        if (_activity != activity && _activity != null) {
            return;
        }
        _suspended = true;
    }

    public void terminate(Activity activity) {
        if (!_suspended) {
            suspend(activity);
        }

        // Terminates only when the given activity is the current one.
        if (_activity == activity) {
            forceTerminate();
        }
    }

    /**
     * Each world flips on its own, so worlds with mixed states stay mixed, with every state
     * inverted.
     */
    public void toggleActiveWorlds() {
        for (ParallelWindow window : _windows.values()) {
            window.toggleActive();
        }
    }

    public void toggleTickingWorlds() {
        for (ParallelWindow window : _windows.values()) {
            window.toggleTicking();
        }
    }

    /** Creates a button with specified tag, text and on-click-listener for the activity.
     */
    public static Button createButton(Activity activity, String tag, String text, View.OnClickListener listener) {
        // Each button is given its tag, text, colours and a 10-unit text size; ParallelWindow adds
        // it with its own 100 by 100 layout params.
        Button btn = new Button(activity);
        btn.setTag(tag);
        btn.setWidth(250);
        btn.setHeight(200);
        btn.setBackgroundColor(Color.BLUE);
        btn.setText(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(10);
        btn.setOnClickListener(listener);

        return btn;
    }
}
