/*
 * Runs an avatar scene in an offscreen world of its own instead of the main world. showEngine asks
 * Lua synchronously to create a world the size of the screen, keeps the returned ID in the render
 * view, then asks Lua asynchronously to enter the avatar scene there. The activity registers as a
 * plugin for the first-frame event and resumes its view only when that event names its world.
 * onDestroy unregisters, then destroys the world, then the view.
 */
package com.evrivel.ue4;

import com.evrivel.ue4.luabridge.IArgument;
import com.evrivel.ue4.luabridge.IUEPlugin;
import com.tencent.zplan.world.OffscreenWorldRenderView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/** CMShow offscreen scene: a world of its own, shown by an OffscreenWorldRenderView from its first frame on. */
public class CMShowActivity extends GameActivity implements IUEPlugin
{
	private static final String FIRST_FRAME = "L2N_NotifyEngineFirstFrame";
	private OffscreenWorldRenderView mView;

	@Override
	protected void showEngine()
	{
		mView = new OffscreenWorldRenderView(this, true);
		root.addView(mView);
		UE4.getLuaBridge().registerPlugin(this);
		try {
			JSONObject world = new JSONObject().put("Width", GameActivityExample.getScreenWidth(this))
					.put("Height", GameActivityExample.getScreenHeight(this)).put("DrawMode", 0);
			// A reply without WorldID gives -1; an empty reply, which callLuaSync returns when Lua
			// gives nothing, makes the JSONObject constructor throw, so the scene is never
			// entered.
			mView.setOffscreenWorldID(new JSONObject(UE4.getLuaBridge().callLuaSync("N2L_CreateWorld", world.toString()))
					.optInt("WorldID", -1));
			JSONObject scene = new JSONObject().put("WorldID", mView.getOffscreenWorldID())
					.put("ViewType", getIntent().getIntExtra(UE4.AVATAR_VIEW_TYPE_KEY, UE4.ZPLAN_PAGE_TYPE_POTO));
			UE4.getLuaBridge().callLua("N2L_EnterAvatarScene", scene.toString());
		} catch (JSONException e) {
			UE4.Log.error("CMShowActivity: " + e.getMessage());
		}
	}

	@Override
	public List<String> getEvents() { return Collections.singletonList(FIRST_FRAME); }

	@Override
	public String handleEvent(String eventName, IArgument argument) throws JSONException
	{
		// Every registered plugin receives each first-frame event, so this filter keeps one page
		// from resuming on another world's frame; returning null leaves the event's reply to other
		// plugins.
		if (new JSONObject(argument.getParams()).optInt("WorldID", -1) == mView.getOffscreenWorldID()) {
			mView.onResume();
		}
		return null;
	}

	@Override
	protected void onDestroy()
	{
		UE4.getLuaBridge().removePlugin(this);
		UE4.getLuaBridge().callLuaSync("N2L_DestroyWorld", "{\"WorldID\":" + mView.getOffscreenWorldID() + "}");
		mView.onDestroy();
		super.onDestroy();
	}
}
