/*
 * Loads the engine library first, then passes the launch intent and every new intent to the deep
 * link manager; setIntent keeps later getIntent calls on the newest intent.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.letsgo.deeplink.MoeDeeplinkMgr;

/** The engine's host activity: it hands its launch and new intents to the deep link manager. */
public abstract class GameActivityBase extends Activity
{
	/** Makes the host for an activity that does not host the engine itself. */
	public interface SingletonListener
	{
		GameActivityBase create(Context context);
	}

	public static SingletonListener singletonListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With required true, a missing library throws here and the activity fails to start.
		UE4.loadLibraries(false, true);
		MoeDeeplinkMgr.onCreate(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		MoeDeeplinkMgr.onNewIntent(intent);
	}
}
