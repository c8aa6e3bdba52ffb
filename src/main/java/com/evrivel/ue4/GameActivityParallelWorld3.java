/*
 * Hands the root layout to the shared ParallelWorldManager, then lays a horizontally scrollable
 * row of buttons along the page's bottom, each forwarding a click to one manager operation.
 * Stopping the page suspends the manager. Destroying it terminates the manager and then clears
 * UE4's static parallel-world and engine listeners before the base teardown, so no callback still
 * points into a dead page. initialize runs before any button is made, because the buttons come
 * from the manager's createButton.
 */
package com.evrivel.ue4;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/** Multi-world page: runs ParallelWorldManager and offers its operations as buttons. */
public class GameActivityParallelWorld3 extends GameActivity
{
	private final ParallelWorldManager mManager = ParallelWorldManager.getSingleton();
	private LinearLayout mBar;

	@Override
	protected void showEngine()
	{
		mManager.initialize(this, root);
		mBar = new LinearLayout(this);
		addButton("Load world", v -> mManager.loadOneWorld(false));
		addButton("Load avatar", v -> mManager.loadOneAvatarScene(false));
		addButton("Resize windows", v -> mManager.resizeWindows());
		addButton("Resize viewports", v -> mManager.resizeViewports(-ParallelWorldManager.ParallelWindow.BUTTON_WIDTH,
				-ParallelWorldManager.ParallelWindow.BUTTON_HEIGHT));
		addButton("Toggle active", v -> mManager.toggleActiveWorlds());
		addButton("Toggle ticking", v -> mManager.toggleTickingWorlds());
		addButton("Kill all", v -> mManager.killAll());
		HorizontalScrollView scroll = new HorizontalScrollView(this);
		scroll.addView(mBar);
		root.addView(scroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	private void addButton(String text, View.OnClickListener listener)
	{
		mBar.addView(mManager.createButton(text, text, listener));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mManager.suspend(this);
	}

	@Override
	protected void onDestroy()
	{
		mManager.terminate(this);
		UE4.ParallelWorld.listener = null;
		UE4.engineListener = null;
		super.onDestroy();
	}
}
