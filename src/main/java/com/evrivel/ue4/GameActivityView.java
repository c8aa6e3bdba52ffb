/*
 * A TextureView bound to one world ID. Whenever its SurfaceTexture becomes available or changes
 * size, it wraps it in a new Surface and gives that to the engine as the world's window. When the
 * texture goes away, it clears the window and releases the Surface. A transparent view is made
 * non-opaque so the page shows through.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/** A view that gives its surface to the engine as the window of one world. */
public class GameActivityView extends TextureView implements TextureView.SurfaceTextureListener
{
	protected int worldID;
	protected Surface surface;

	public GameActivityView(Context context, boolean transparent, int worldID)
	{
		super(context);
		setOpaque(!transparent);
		this.worldID = worldID;
		setSurfaceTextureListener(this);
	}

	protected void attach()
	{
		if (surface != null) UE4.ParallelWorld.setWindow(worldID, surface);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
	{
		surface = new Surface(texture);
		attach();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height)
	{
		surface = new Surface(texture);
		UE4.ParallelWorld.resizeWindow(worldID, width, height);
		attach();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
	{
		UE4.ParallelWorld.clearWindow(worldID);
		if (surface != null) surface.release();
		surface = null;
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
}
