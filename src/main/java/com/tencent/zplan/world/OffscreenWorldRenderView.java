/*
 * A GameActivityView that shows an offscreen world and holds its window for the engine only while
 * resumed. attach passes through to the superclass only between onResume and onPause, and onPause
 * clears the engine's window for worldID. onDestroy pauses, drops the listener and releases the
 * inherited surface. Surface texture callbacks reach the optional SurfaceTextureListener first and
 * then the superclass.
 */
package com.tencent.zplan.world;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.evrivel.ue4.GameActivityView;
import com.evrivel.ue4.UE4;

/** Shows an offscreen world; its window is handed to the engine only while the view is resumed. */
public class OffscreenWorldRenderView extends GameActivityView
{
	private SurfaceTextureListener textureListener;
	private boolean resumed;

	public OffscreenWorldRenderView(Context context, boolean transparent)
	{
		super(context, transparent, -1);
	}

	public void setTextureListener(SurfaceTextureListener listener) { textureListener = listener; }

	public int getOffscreenWorldID() { return worldID; }

	/**
	 * onPause clears the window of whatever id worldID holds at that moment.
	 */
	public void setOffscreenWorldID(int id) { worldID = id; }

	@Override
	protected void attach()
	{
		// A call made while not resumed is dropped, not deferred; onResume calls attach again.
		if (resumed) super.attach();
	}

	public void onResume()
	{
		resumed = true;
		attach();
	}

	public void onPause()
	{
		resumed = false;
		UE4.ParallelWorld.clearWindow(worldID);
	}

	public void onDestroy()
	{
		// Pausing first clears the engine's window before the surface is released.
		onPause();
		textureListener = null;
		if (surface != null) surface.release();
		surface = null;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
	{
		// The listener sees each texture change before the superclass handles it.
		if (textureListener != null) textureListener.onSurfaceTextureAvailable(texture, width, height);
		super.onSurfaceTextureAvailable(texture, width, height);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height)
	{
		if (textureListener != null) textureListener.onSurfaceTextureSizeChanged(texture, width, height);
		super.onSurfaceTextureSizeChanged(texture, width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
	{
		if (textureListener != null) textureListener.onSurfaceTextureDestroyed(texture);
		// The superclass's return value tells TextureView whether to release the texture.
		return super.onSurfaceTextureDestroyed(texture);
	}
}
