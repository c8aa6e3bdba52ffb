// Stand-in for the engine's native core (UE4 with its Lua): keeps the worlds, answers the N2L_ calls, raises L2N events and the listener calls.
package com.evrivel.ue4;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.Surface;

import com.evrivel.ue4.luabridge.LuaBridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public final class EngineCore
{
	static final class World
	{
		final int id;
		String map;
		String widget;
		boolean active;
		boolean ticking;
		int drawMode;
		int width;
		int height;
		int frames;
		int inputs;
		int[] viewport;
		Surface surface;

		World(int id) { this.id = id; }
	}

	/** The maps this build of the engine holds; avatar scenes are entered by view type. */
	private static final List<String> MAPS = Arrays.asList(
			"/Game/CMShow/Maps/AvatarMain_QZoneMap",
			"/Game/CMShow/Test/JaneDoe/Maps/RoofTop/RoofTop_Basemesh",
			"/Game/CMShow/ParallelWorld/Maps/Actors_Startup",
			"/Game/CMShow/ParallelWorld/Maps/Actors_SecondaryWorld",
			"/Game/CMShow/Maps/EmptyMap_ParallelWorld");
	private static final String AVATAR_SCENE = "AvatarScene/";
	private static final int[] COLORS = {0xFF3949AB, 0xFFE53935, 0xFF43A047, 0xFFFB8C00};

	static final Map<Integer, World> worlds = new TreeMap<>();
	/** Answers that the host gave to asynchronous L2N events, by callback id. */
	public static final Map<Integer, String> answers = new HashMap<>();
	/** Last CMShow message the host sent back to the engine, as "command:data". */
	public static String received;
	public static int profile;
	public static int netStatus;
	private static int nextID = 1;

	private EngineCore() {}

	/** The last deep link that reached libUE4's nativeProcessDeeplink. */
	public static native String lastDeeplink();

	private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

	private static void tell(Consumer<UE4.ParallelWorldListener> call)
	{
		UE4.ParallelWorldListener l = UE4.ParallelWorld.listener;
		if (l != null) call.accept(l);
	}

	static void init(int viewType, int netState)
	{
		if (!worlds.containsKey(0)) {
			World main = new World(0);
			main.active = main.ticking = true;
			worlds.put(0, main);
			UE4.ParallelWorld.focusedID = 0;
		}
		profile = UE4.profileListener != null ? UE4.profileListener.onCMShowGetProfile() : 0;
		netStatus = UE4.netStatusListener != null ? UE4.netStatusListener.onCMShowGetNetStatus() : netState;
		post(() -> {
			UE4.onEngineInitFinish(true);
			if (viewType != 0) enter(worlds.get(0), AVATAR_SCENE + viewType);
		});
	}

	static void shutdown()
	{
		focus(0);
		for (World w : new ArrayList<>(worlds.values())) kill(w.id);
		worlds.clear();
		answers.clear();
	}

	public static String callLua(String name, String params, int callbackId, boolean async)
	{
		if (!async) return run(name, params);
		post(() -> {
			String result = run(name, params);
			if (callbackId >= 0) LuaBridge.onLuaResult(callbackId, result != null, result);
		});
		return null;
	}

	/** The engine's Lua raising an event to the host; a callback id of 0 or more wants an asynchronous answer. */
	public static String raise(String eventName, String params, int callbackId)
	{
		return LuaBridge.onL2N(eventName, params, callbackId);
	}

	public static void luaCallback(int callbackId, String result)
	{
		if (callbackId >= 0) answers.put(callbackId, result);
	}

	private static String run(String name, String params)
	{
		JSONObject p;
		try {
			p = new JSONObject(params == null || params.isEmpty() ? "{}" : params);
		} catch (JSONException e) {
			return null;
		}
		int id = p.optInt("WorldID", -1);
		World w = worlds.get(id);
		switch (name) {
			case "N2L_CreateWorld":
				w = worlds.get(create());
				w.width = p.optInt("Width");
				w.height = p.optInt("Height");
				w.drawMode = p.optInt("DrawMode");
				return "{\"WorldID\":" + w.id + "}";
			case "N2L_GetWorldState":
				return stringify(id);
			case "N2L_EnterAvatarScene":
				if (w != null) enter(w, AVATAR_SCENE + p.optInt("ViewType"));
				break;
			case "N2L_ResizeWorld":
				resize(id, p.optInt("Width"), p.optInt("Height"));
				break;
			case "N2L_ActivateWorld":
				setActive(id, p.optBoolean("Active"));
				break;
			case "N2L_SetWorldTicking":
				setTicking(id, p.optBoolean("Ticking"));
				break;
			case "N2L_FocusWorld":
				focus(id);
				break;
			case "N2L_DestroyWorld":
				String state = stringify(id);
				kill(id);
				return state;
			default:
				return null;
		}
		return stringify(id);
	}

	static int create()
	{
		World w = new World(nextID++);
		worlds.put(w.id, w);
		tell(l -> l.onInited(w.id));
		return w.id;
	}

	static void load(int id, String map, UE4.ParallelWorld.LoadParameters parameters)
	{
		World w = worlds.get(id);
		if (w == null) return;
		w.width = parameters.windowWidth;
		w.height = parameters.windowHeight;
		w.drawMode = parameters.drawMode;
		enter(w, map);
	}

	/** Loads a map or scene into the world; a loaded world starts active and ticking and draws its first frame. */
	private static void enter(World w, String map)
	{
		boolean held = map != null && (map.startsWith(AVATAR_SCENE) || MAPS.contains(map));
		tell(l -> l.onLoaded(w.id, held));
		if (!held) return;
		w.map = map;
		w.ticking = true;
		UE4.Log.debug("World " + w.id + " entered " + map);
		setActive(w.id, true);
		String ids = "{\"WorldID\":" + w.id + "}";
		if (map.startsWith(AVATAR_SCENE)) {
			if (UE4.sendListener != null) UE4.sendListener.onCMShowSend("AvatarSceneEntered", ids.getBytes());
			if (UE4.reportListener != null) {
				HashMap<String, Object> report = new HashMap<>();
				report.put("WorldID", w.id);
				UE4.reportListener.onCMShowReportListener("AvatarShow", map, "enter", report);
			}
		}
		raise("L2N_NotifyEngineFirstFrame", ids, -1);
	}

	static void createWidget(int id, String path)
	{
		World w = worlds.get(id);
		if (w != null) w.widget = path;
	}

	static void kill(int id)
	{
		if (id == 0 || !worlds.containsKey(id)) return;
		if (UE4.ParallelWorld.focusedID == id) focus(0);
		worlds.remove(id);
		tell(l -> l.onKilled(id));
	}

	static void setActive(int id, boolean active)
	{
		World w = worlds.get(id);
		if (w == null) return;
		w.active = active;
		if (active) {
			tell(l -> l.onActivated(id, UE4.ParallelWorld.focusedID == id, w.width, w.height));
			present(w);
		} else {
			tell(l -> l.onDeactivated(id));
		}
	}

	static boolean isActive(int id)
	{
		World w = worlds.get(id);
		return w != null && w.active;
	}

	static void setTicking(int id, boolean ticking)
	{
		World w = worlds.get(id);
		if (w != null) w.ticking = ticking;
	}

	static boolean isTicking(int id)
	{
		World w = worlds.get(id);
		return w != null && w.ticking;
	}

	static void focus(int id)
	{
		int old = UE4.ParallelWorld.focusedID;
		if (old == id || !worlds.containsKey(id)) return;
		UE4.ParallelWorld.focusedID = id;
		tell(l -> l.onFocusChanged(old, id));
	}

	static void setDrawMode(int id, int drawMode)
	{
		World w = worlds.get(id);
		if (w == null) return;
		int old = w.drawMode;
		w.drawMode = drawMode;
		if (old != drawMode) tell(l -> l.onDrawModeChanged(id, old, drawMode));
		present(w);
	}

	/** Draw mode 1 hands an unfocused, active and ticking world's frame to the host as pixels. */
	private static void present(World w)
	{
		UE4.ParallelWorldListener l = UE4.ParallelWorld.listener;
		if (l == null || !UE4.engineActive || !w.active || !w.ticking || w.drawMode != 1
				|| w.id == UE4.ParallelWorld.focusedID || w.width <= 0 || w.height <= 0
				|| !l.canDrawRenderTarget(w.id, ++w.frames)) return;
		int color = COLORS[w.id % COLORS.length];
		byte[] pixels = new byte[w.width * w.height * 4];
		for (int i = 0; i < pixels.length; i += 4) {
			pixels[i] = (byte) (color >> 16);
			pixels[i + 1] = (byte) (color >> 8);
			pixels[i + 2] = (byte) color;
			pixels[i + 3] = (byte) 0xFF;
		}
		l.drawRenderTargetAsPixels(w.id, pixels, w.width, w.height);
	}

	static void setWindow(int id, Surface surface)
	{
		World w = worlds.get(id);
		if (w == null || w.surface == surface) return;
		w.surface = surface;
		tell(l -> l.onNativeWindowChanged(id));
	}

	static void clearWindow(int id) { setWindow(id, null); }

	static boolean hasWindow(int id)
	{
		World w = worlds.get(id);
		return w != null && w.surface != null;
	}

	static void resize(int id, int width, int height)
	{
		World w = worlds.get(id);
		if (w == null) return;
		w.width = width;
		w.height = height;
	}

	static void setViewport(int id, int x, int y, int width, int height)
	{
		World w = worlds.get(id);
		if (w != null) w.viewport = new int[] {x, y, width, height};
	}

	static String stringify(int id)
	{
		World w = worlds.get(id);
		if (w == null) return null;
		try {
			JSONObject s = new JSONObject().put("WorldID", id).put("Map", w.map).put("Active", w.active)
					.put("Ticking", w.ticking).put("Focused", UE4.ParallelWorld.focusedID == id)
					.put("Window", w.surface != null).put("DrawMode", w.drawMode).put("Width", w.width)
					.put("Height", w.height).put("Inputs", w.inputs).put("Widget", w.widget);
			if (w.viewport != null) s.put("Viewport", Arrays.toString(w.viewport));
			return s.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	static void input(InputEvent event)
	{
		World w = worlds.get(UE4.ParallelWorld.focusedID);
		if (w != null) w.inputs++;
	}

	static void backPressed()
	{
		World main = worlds.get(0);
		if (main != null && main.map != null && main.map.startsWith(AVATAR_SCENE) && UE4.leaveAvatarShowListener != null) {
			UE4.leaveAvatarShowListener.onRequestLeaveAvatarShow();
		}
	}

	static void receive(String command, byte[] data) { received = command + ":" + new String(data); }

	/** Renders the avatar's portrait frames into a PNG under dir, telling the record listener. */
	static void record(int portraitId, int frameCount, int width, int height, File dir)
	{
		GameActivityThunk.RecordFrameListener l = UE4.recordListener;
		if (l == null) return;
		if (!UE4.engineInited || dir == null || width <= 0 || height <= 0) {
			l.onRecordStart(portraitId, 1, null);
			return;
		}
		File file = new File(dir, "portrait_" + portraitId + ".png");
		l.onRecordStart(portraitId, 0, file.getPath());
		for (int i = 0; i < frameCount; i++) l.onFrameTick(i * 1000L / 30, i);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(COLORS[portraitId % COLORS.length]);
		int error = 0;
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			error = 2;
		}
		l.onRecordEnd(portraitId, error, file.getPath());
	}
}
