/*
 * A pass-through page with no content: onCreate lets the static listener, when set, open another
 * page from this context, then always finishes, whether or not a listener exists.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/** Mode switching: hands over to the page the host's listener opens. */
public class GameActivitySwitching extends Activity
{
	public interface IListener
	{
		void onSwitch(Context context);
	}

	public static IListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (listener != null) listener.onSwitch(this);
		finish();
	}
}
