/*
 * Adds one GameActivityView for world 0, full screen width and half the screen height. The static
 * size helpers read the default display's metrics anew on each call.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

/** View mode: the engine's view takes the upper half of the page. */
public class GameActivityExample extends GameActivity
{
	@Override
	protected void showEngine()
	{
		showView(false);
	}

	protected void showView(boolean transparent)
	{
		// Example: on a 1080×2400 display the view is 1080×1200, placed top-left by FrameLayout's
		// default gravity.
		root.addView(new GameActivityView(this, transparent, 0),
				new FrameLayout.LayoutParams(getScreenWidth(this), getScreenHeight(this) / 2));
	}

	public static int getScreenWidth(Activity activity) { return metrics(activity).widthPixels; }

	public static int getScreenHeight(Activity activity) { return metrics(activity).heightPixels; }

	private static DisplayMetrics metrics(Activity activity)
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
