/*
 * Turns on re-entry before the base onCreate starts the engine, and calls destroyEngine after the
 * base teardown. Leaving the page therefore purges an initialized engine instead of shutting it
 * down, and the next initEngine recovers it.
 */
package com.evrivel.ue4;

import android.os.Bundle;

/** Engine re-entry: leaving the page purges the engine, and the next page recovers it. */
public class GameActivityReentry extends GameActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		UE4.setEngineReentryEnabled(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		UE4.destroyEngine();
	}
}
