/*
 * Static facade through which the Java side drives the engine. Pages call initEngine, resumeEngine
 * and destroyEngine in that order, and the engine reports back through onEngineInitFinish and the
 * host listeners kept here. Lifecycle state lives in three volatile flags: engineInited holds the
 * init result, engineActive spans resume to destroy, and enginePurged spans a re-entry destroy to
 * the next init. The main window always maps to whichever world is focused, while ParallelWorld
 * addresses any world by ID. Nearly every call goes straight through to EngineCore.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.Surface;
import android.widget.FrameLayout;

import com.evrivel.ue4.luabridge.ILuaBridge;
import com.evrivel.ue4.luabridge.LuaBridge;

/** Java side of the engine: its lifecycle, main window, host listeners, Lua bridge and parallel worlds. */
public class UE4
{
	/**
	 * Extra for the start scene's view type; when missing, initEngine uses 0 but CMShowActivity
	 * uses ZPLAN_PAGE_TYPE_POTO.
	 */
	public static final String AVATAR_VIEW_TYPE_KEY = "avatar_view_type";
	/**
	 * Extra for the net state handed to EngineCore.init; when missing, 0.
	 */
	public static final String NET_STATE_CHANGED_KEY = "net_state_changed";
	public static final int ZPLAN_PAGE_TYPE_POTO = 1;

	/**
	 * Set only by onEngineInitFinish and cleared only by a full shutdown; destroyEngine purges
	 * instead of shutting down only while this is true.
	 */
	public static volatile boolean engineInited;
	/**
	 * Guards resumeEngine and destroyEngine so onEngineActivated and onEngineSuspended each fire
	 * once per transition.
	 */
	public static volatile boolean engineActive;
	/**
	 * Set by a re-entry destroyEngine; the next initEngine clears it and fires the recovery
	 * callbacks.
	 */
	public static volatile boolean enginePurged;
	/**
	 * One listener, called synchronously on whichever thread calls the UE4 method; null means no
	 * notifications.
	 */
	public static EngineListener engineListener;

	/**
	 * Host listeners, each nullable and replaced by its setter.
	 */
	static GameActivityThunk.CMShowSendListener sendListener;
	static GameActivityThunk.CMShowReportListener reportListener;
	static GameActivityThunk.CMShowProfileListener profileListener;
	static GameActivityThunk.CMShowGetNetStatusListener netStatusListener;
	static GameActivityThunk.CMShowEngineInitFinishListener initFinishListener;
	static GameActivityThunk.CMShowLogListener logListener;
	static GameActivityThunk.DressChangedListener dressListener;
	static GameActivityThunk.ZPlanMallStatusListener mallListener;
	static GameActivityThunk.RecordFrameListener recordListener;
	static GameActivityThunk.RequestLeaveAvatarShowListener leaveAvatarShowListener;
	static GameActivityThunk.RequestShowFeedbackListener feedbackListener;

	/** The engine's host: the page itself, or the singleton made for an activity that is not a host. */
	static GameActivityBase host;
	/**
	 * The activity last passed to initEngine or resumeEngine; terminateWindow and clearWindow act
	 * only when given this same activity.
	 */
	private static Activity activity;
	private static boolean reentryEnabled;
	/**
	 * Set only after a successful load, so a failed load is retried on the next call.
	 */
	private static boolean librariesLoaded;

	/**
	 * Order on a re-entry leave is Suspended, Purging, Purged; on the next init it is Recovering,
	 * Recovered.
	 */
	public interface EngineListener
	{
		void onEngineActivated();
		void onEngineInited(boolean succeed);
		void onEnginePurged();
		void onEnginePurging();
		void onEngineRecovered();
		void onEngineRecovering();
		void onEngineSuspended();
	}

	public interface ParallelWorldListener
	{
		void onActivated(int worldID, boolean bFocused, int windowWidth, int windowHeight);
		void onDeactivated(int worldID);
		void onDrawModeChanged(int worldID, int oldDrawMode, int newDrawMode);
		void onFocusChanged(int oldFocusWorldID, int newFocusWorldID);
		void onInited(int worldID);
		void onKilled(int worldID);
		void onLoaded(int worldID, boolean succeed);
		void onNativeWindowChanged(int worldID);
		boolean canDrawRenderTarget(int worldID, int count);
		void drawRenderTargetAsFramebuffer(int worldID, int textureID, int width, int height);
		void drawRenderTargetAsPixels(int worldID, byte[] bytes, int width, int height);
	}

	public static final class Log
	{
		public static void debug(String message) { print(android.util.Log.DEBUG, message); }

		public static void error(String message) { print(android.util.Log.ERROR, message); }

		private static void print(int priority, String message)
		{
			// android.util.Log.println rejects a null message, so logcat gets the text "null"
			// while the log listener still gets the original message.
			android.util.Log.println(priority, "UE4", String.valueOf(message));
			if (logListener != null) logListener.onCMShowLog(priority, message);
		}
	}

	/** Like the engine's ensure: a failed expression is reported, and the caller goes on. */
	public static void ensure(boolean expr, String message)
	{
		if (!expr) Log.error("Ensure failed: " + message);
	}

	public static void runOnUiThread(Runnable runnable)
	{
		// On the main thread the runnable runs at once, before this returns; from any other thread
		// it is posted and runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
		else new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void loadLibraries(boolean verbose, boolean required)
	{
		if (librariesLoaded) return;
		try {
			System.loadLibrary("UE4");
			librariesLoaded = true;
			if (verbose) Log.debug("libUE4 loaded");
		} catch (UnsatisfiedLinkError e) {
			Log.error("libUE4 not loaded: " + e.getMessage());
			// With required false the error is only logged and librariesLoaded stays false.
			if (required) throw e;
		}
	}

	public static ILuaBridge getLuaBridge() { return LuaBridge.INSTANCE; }

	/** Starts the engine for the activity; the intent's extras give the start scene's view type and net state. */
	public static void initEngine(Activity activity, Bundle savedInstanceState, FrameLayout root)
	{
		UE4.activity = activity;
		GameActivityBase.SingletonListener singleton = GameActivityBase.singletonListener;
		// The host is the activity itself when it extends GameActivityBase, otherwise whatever the
		// registered SingletonListener creates; with neither it is null, which
		// recordAvatarPortrait allows.
		host = activity instanceof GameActivityBase ? (GameActivityBase) activity
				: singleton != null ? singleton.create(activity) : null;
		// Recovery runs before EngineCore.init: onEngineRecovering still sees enginePurged true,
		// onEngineRecovered already sees it false.
		if (enginePurged) {
			if (engineListener != null) engineListener.onEngineRecovering();
			enginePurged = false;
			if (engineListener != null) engineListener.onEngineRecovered();
		}
		Intent intent = activity.getIntent();
		// Example: an intent without extras starts the engine with view type 0 and net state 0.
		EngineCore.init(intent.getIntExtra(AVATAR_VIEW_TYPE_KEY, 0), intent.getIntExtra(NET_STATE_CHANGED_KEY, 0));
	}

	/** Called by the engine once its init has finished. */
	static void onEngineInitFinish(boolean succeed)
	{
		// A failed init stores false, so a later destroyEngine shuts down even with re-entry
		// enabled.
		engineInited = succeed;
		if (initFinishListener != null) initFinishListener.onEngineInitFinish(succeed);
		if (engineListener != null) engineListener.onEngineInited(succeed);
	}

	public static void resumeEngine(Activity activity)
	{
		// Updated even when already active, so window calls follow the page that resumed last.
		UE4.activity = activity;
		// Every page's onResume lands here, but onEngineActivated fires only once until
		// destroyEngine clears the flag.
		if (engineActive) return;
		engineActive = true;
		if (engineListener != null) engineListener.onEngineActivated();
	}

	/** With re-entry enabled the engine stays resident and purged until the next initEngine; else it shuts down. */
	public static void destroyEngine()
	{
		// Suspension is reported first, and only if the engine had been resumed.
		if (engineActive) {
			engineActive = false;
			if (engineListener != null) engineListener.onEngineSuspended();
		}
		// A purge keeps EngineCore running and keeps LuaBridge's registrations, activity and host,
		// so the next initEngine recovers without a restart.
		if (reentryEnabled && engineInited) {
			if (engineListener != null) engineListener.onEnginePurging();
			enginePurged = true;
			if (engineListener != null) engineListener.onEnginePurged();
			return;
		}
		// A full shutdown ends the Lua session, so LuaBridge drops its plugins and pending
		// callbacks, and the stored activity and host are forgotten.
		EngineCore.shutdown();
		LuaBridge.reset();
		engineInited = false;
		activity = null;
		host = null;
	}

	public static void setEngineReentryEnabled(boolean enabled) { reentryEnabled = enabled; }

	/**
	 * The main window goes to whichever world is focused at call time; with focus at 0 that is the
	 * main world.
	 */
	public static void initWindow(Surface surface) { EngineCore.setWindow(ParallelWorld.focusedID, surface); }

	/**
	 * Same as initWindow: the new surface replaces the focused world's window.
	 */
	public static void resizeWindow(Surface surface) { EngineCore.setWindow(ParallelWorld.focusedID, surface); }

	public static void terminateWindow(Activity activity)
	{
		// A page other than the current activity leaves the window alone, so a page finishing
		// after another has resumed cannot clear the newer page's window.
		if (activity == UE4.activity) forceClearWindow();
	}

	public static void clearWindow(Activity activity)
	{
		terminateWindow(activity);
		// Forgotten only while still current, for the same reason.
		if (activity == UE4.activity) UE4.activity = null;
	}

	/**
	 * Clears the focused world's window no matter which activity asks.
	 */
	public static void forceClearWindow() { EngineCore.clearWindow(ParallelWorld.focusedID); }

	public static void inputEvent(InputEvent event) { EngineCore.input(event); }

	public static void backPressed() { EngineCore.backPressed(); }

	public static void onCMShowReceiveData(String command, byte[] data) { EngineCore.receive(command, data); }

	public static void recordAvatarPortrait(int portraitId, int actionId, int frameCount, int width, int height)
	{
		// The host's cache directory is passed as the output location, or null when there is no
		// host.
		EngineCore.record(portraitId, frameCount, width, height, host == null ? null : host.getCacheDir());
	}

	public static void setCMShowSendListener(GameActivityThunk.CMShowSendListener l) { sendListener = l; }

	public static void setCMShowReportListenerListener(GameActivityThunk.CMShowReportListener l) { reportListener = l; }

	public static void setCMShowProfileListener(GameActivityThunk.CMShowProfileListener l) { profileListener = l; }

	public static void setCMShowGetNetStatusListener(GameActivityThunk.CMShowGetNetStatusListener l) { netStatusListener = l; }

	public static void setCMShowEngineInitFinishListener(GameActivityThunk.CMShowEngineInitFinishListener l) { initFinishListener = l; }

	public static void setCMShowLogListener(GameActivityThunk.CMShowLogListener l) { logListener = l; }

	public static void setCMShowDressCostumeListener(GameActivityThunk.DressChangedListener l) { dressListener = l; }

	public static void setZPlanMallStatusListener(GameActivityThunk.ZPlanMallStatusListener l) { mallListener = l; }

	public static void setRecordFrameListener(GameActivityThunk.RecordFrameListener l) { recordListener = l; }

	public static void setRequestLeaveAvatarShowListener(GameActivityThunk.RequestLeaveAvatarShowListener l) { leaveAvatarShowListener = l; }

	public static void setRequestShowFeedbackListener(GameActivityThunk.RequestShowFeedbackListener l) { feedbackListener = l; }

	/** Worlds beside the main world 0, each with its own map, window and draw mode. */
	public static final class ParallelWorld
	{
		/**
		 * Assigned directly by the host; the multi-world page sets it to null when destroyed.
		 */
		public static ParallelWorldListener listener;
		/**
		 * Starts at 0, the main world, which defocus also falls back to.
		 */
		public static volatile int focusedID;

		public static final class LoadParameters
		{
			public int windowWidth;
			public int windowHeight;
			public int drawMode;
			public boolean bDuplicateOnLoad;
		}

		public static int create() { return EngineCore.create(); }

		public static void load(int worldID, String mapPath, LoadParameters parameters) { EngineCore.load(worldID, mapPath, parameters); }

		public static void createWidget(int worldID, String widgetPath) { EngineCore.createWidget(worldID, widgetPath); }

		public static void kill(int worldID) { EngineCore.kill(worldID); }

		public static void activate(int worldID) { EngineCore.setActive(worldID, true); }

		public static void deactivate(int worldID) { EngineCore.setActive(worldID, false); }

		public static boolean isActive(int worldID) { return EngineCore.isActive(worldID); }

		/**
		 * Example: an active world becomes inactive, after which canFocus returns false for it.
		 */
		public static void toggleActive(int worldID) { EngineCore.setActive(worldID, !isActive(worldID)); }

		public static void setTicking(int worldID, boolean ticking) { EngineCore.setTicking(worldID, ticking); }

		public static boolean isTicking(int worldID) { return EngineCore.isTicking(worldID); }

		public static void toggleTicking(int worldID) { setTicking(worldID, !isTicking(worldID)); }

		/**
		 * Only an active world may take focus.
		 */
		public static boolean canFocus(int worldID) { return isActive(worldID); }

		public static void focus(int worldID) { EngineCore.focus(worldID); }

		public static void defocus(int worldID)
		{
			// Only the focused world hands focus back to world 0; defocusing any other world does
			// nothing.
			if (focusedID == worldID) EngineCore.focus(0);
		}

		public static boolean isFocusedID(int worldID) { return focusedID == worldID; }

		public static int getFocusedID() { return focusedID; }

		public static void setDrawMode(int worldID, int drawMode) { EngineCore.setDrawMode(worldID, drawMode); }

		public static void setWindow(int worldID, Surface surface) { EngineCore.setWindow(worldID, surface); }

		public static void clearWindow(int worldID) { EngineCore.clearWindow(worldID); }

		public static boolean hasWindow(int worldID) { return EngineCore.hasWindow(worldID); }

		public static void resizeWindow(int worldID, int width, int height) { EngineCore.resize(worldID, width, height); }

		/**
		 * Resizes before attaching the surface, so the engine has the new size when the window
		 * arrives.
		 */
		public static void resizeWindow(int worldID, Surface surface, int width, int height)
		{
			EngineCore.resize(worldID, width, height);
			EngineCore.setWindow(worldID, surface);
		}

		public static void resizeBackbuffer(int worldID, int width, int height) { EngineCore.resize(worldID, width, height); }

		public static void setViewport(int worldID, int x, int y, int width, int height, boolean bFixed, boolean bRealloc)
		{
			EngineCore.setViewport(worldID, x, y, width, height);
		}

		public static String stringify(int worldID) { return EngineCore.stringify(worldID); }

		public static void dump(int worldID, boolean skipRenderingThread) { Log.debug("World dump: " + stringify(worldID)); }
	}
}
