/*
 * Base page: onCreate builds a FrameLayout root, starts the engine into it, then calls showEngine,
 * which subclasses override to choose the views; root is always set before showEngine runs. Resume
 * and destroy forward to UE4, which tracks the current activity and its window.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The pages' base: starts the engine, shows it in the page's mode, and tears it down with the page. */
public class GameActivity extends GameActivityBase
{
	private static GameActivity singleton;
	protected FrameLayout root;

	public static GameActivity CreateSingleton(Context context)
	{
		if (singleton == null) {
			singleton = new GameActivity();
			singleton.attachBaseContext(context.getApplicationContext());
		}
		return singleton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		root = new FrameLayout(this);
		setContentView(root);
		UE4.initEngine(this, savedInstanceState, root);
		showEngine();
	}

	/** Original mode: the main world fills the page. */
	protected void showEngine()
	{
		root.addView(new GameActivityView(this, false, 0));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UE4.resumeEngine(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		UE4.clearWindow(this);
	}

	@Override
	public void onBackPressed()
	{
		UE4.backPressed();
		super.onBackPressed();
	}
}
