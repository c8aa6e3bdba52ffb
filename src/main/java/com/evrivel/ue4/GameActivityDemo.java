/*
 * Presents a launcher menu of engine demo screens. onCreate loads the engine libraries, installs
 * two static switching hooks, fills an insertion-ordered map from button label to activity class
 * and then builds one button per entry. It also asks for storage write access on newer devices. A
 * click opens the mapped activity through the private startActivity helper, which adds view-type
 * and network-state extras. For the view-mode example it first registers the engine callbacks and
 * schedules a portrait recording on the main looper, which onDestroy cancels before destroying the
 * engine.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameActivityDemo extends Activity
{
	private static final String TAG = "GameActivityDemo";
	private static final boolean USE_LISTENERS = true;

	private static final String sdcardDir_light_renderer_resources = "/sdcard/light_demo_assets/";

	private FrameLayout mRootView;
	private LinearLayout mButtonContainer;
	private Map<String, Class<? extends Activity>> mDemoPageMap;
	private ProgressDialog progressDialog;

	private static final String SHARE_PREFERENCE_NAME = "GameActivityDemo";
	private static final String KEY_COPY_PRESET_ASSET_STATUS = "copy_preset_asset_status";
	private Handler mHandler;

	/**
	 * The map is created here so it exists before onCreate fills it; LinkedHashMap keeps insertion
	 * order, so buttons appear top to bottom in the order of the put calls.
	 */
	public GameActivityDemo() {
		super();
		mDemoPageMap = new LinkedHashMap<>();
	}

	private void checkPermission(){
		// Runtime permission checks only exist from API 23; on older releases the manifest
		// permission applies at install time, so nothing is requested.
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}
		//检查SDCard写权限
		if(checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Request code 1 identifies this request in the permission result callback.
			requestPermissions(
					new String[]{
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, 1);
		}
	}

	/**
	 * 校验是否拷贝了预置素材包
	 */
	private void checkStartLight(){
		SharedPreferences preferences = getSharedPreferences(SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
		// The flag defaults to false when absent, so a first launch, or one after app data is
		// cleared, takes the asset path.
		boolean hasCopyPresetAssets = preferences.getBoolean(KEY_COPY_PRESET_ASSET_STATUS, false);
		if(!hasCopyPresetAssets){
			copyPresetAsset2SDCard();
		}
	}

	/**
	 * 遍历预置素材并记录拷贝状态
	 */
	private void copyPresetAsset2SDCard(){
		// The dialog must be shown before the thread starts because dismissLoading dereferences
		// progressDialog, which stays null until showLoading runs.
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(GameActivityDemo.TAG, "[copyPresetAsset2SDCard] do CopyAssets in background Thread");
				try {
					// Listing assets is I/O, so it runs off the main thread; an IOException is
					// only logged, and control still falls through to the UI-thread step below.
					String[] assetList = getAssets().list("");
					if(assetList.length > 0){
						for (String name : assetList) {
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(GameActivityDemo.TAG, e.getMessage());
				}
				// Dialog and Toast work must happen on the UI thread, so the completion step is
				// posted back with runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						SharedPreferences preferences =
								getApplication().getSharedPreferences(SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(KEY_COPY_PRESET_ASSET_STATUS, true);
						// commit writes synchronously, so the flag is stored before the toast asks
						// the user to tap again.
						editor.commit();
						Toast.makeText(getApplicationContext(), "请再次尝试点击", Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	private void dismissLoading(){
		progressDialog.dismiss();
	}
	/**
	 * Every handler is installed through static UE4 setters, so they act on the engine as a whole
	 * rather than on this activity alone.
	 */
	private void initListener(){
		UE4.setCMShowSendListener(new GameActivityThunk.CMShowSendListener() {
			@Override
			public boolean onCMShowSend(final String command, byte[] data) {
				Log.d("GameActivityDemo", "onCMShowSend : " + command);
				// Each command and its bytes are passed straight back into the engine, which makes
				// this a loopback for testing.
				UE4.onCMShowReceiveData(command, data);
				return true;
			}
		});
		UE4.setCMShowReportListenerListener(new GameActivityThunk.CMShowReportListener() {
			@Override
			public boolean onCMShowReportListener(final String pageCode, final String modeCode, final String eventCode, final Object paramsObject) {
				Log.d("GameActivityDemo", "report pageCode: " + pageCode + "; modeCode : " + modeCode + "; eventCode : " + eventCode);
				// Only HashMap parameters are logged entry by entry; any other parameter type,
				// including null, is skipped without output.
				if(paramsObject instanceof HashMap){
					HashMap<?, ?> valueMap = (HashMap<?, ?>) paramsObject;
					for (Map.Entry<?, ?> entry : valueMap.entrySet()) {
						Log.d("report", "ParamMap key: " + entry.getKey() + "; value : " + entry.getValue());
					}
				}
				return true;
			}
		});
		UE4.setCMShowProfileListener(new GameActivityThunk.CMShowProfileListener() {

			@Override
			public int onCMShowGetProfile() {
				Log.d("GameActivityDemo", "onCMShowGetProfile " + 1);
				// The profile query always answers with the fixed value 1.
				return 1;
			}
		});
		UE4.setCMShowGetNetStatusListener(new GameActivityThunk.CMShowGetNetStatusListener() {

			@Override
			public int onCMShowGetNetStatus() {
				Log.d("GameActivityDemo", "onCMShowGetNetStatus " + 2);
				// The network-status query always answers with the fixed value 2.
				return 2;
			}
		});
		UE4.setCMShowEngineInitFinishListener(new GameActivityThunk.CMShowEngineInitFinishListener() {

			@Override
			public void onEngineInitFinish(final boolean isSuccess) {
				Log.d("GameActivityDemo", "onEngineInitFinish : " + isSuccess);
			}
		});
		UE4.setCMShowLogListener(new GameActivityThunk.CMShowLogListener() {

			@Override
			public void onCMShowLog(final int category, final String message) {
				Log.d("GameActivityDemo", "onCMShowLog LogCategoryParam : " + category + "; MessageContent : " + message);
			}
		});

		UE4.setCMShowDressCostumeListener(new GameActivityThunk.DressChangedListener(){
			@Override
			public void onDressChanged(final int costumeId, final int errorCode) {
				Log.d("GameActivityDemo", "onDressChanged costumeId : " + costumeId + "; errorCode : " + errorCode);
			}
		});

		UE4.setZPlanMallStatusListener(new GameActivityThunk.ZPlanMallStatusListener() {
			@Override
			public void onAvatarSaved() {
				Log.d(TAG, "onAvatarSaved");
			}
		});

		UE4.setRecordFrameListener(new GameActivityThunk.RecordFrameListener() {
			@Override
			public void onRecordStart(int portraitId, int errorCode, String path) {
				Log.d(TAG, "onRecordStart portraitId : " + portraitId + "; errCode : " + errorCode);
			}

			@Override
			public void onFrameTick(long timestampMs, int frameIndex) {
			}

			@Override
			public void onRecordEnd(int portraitId, int errorCode, String path) {
				Log.d(TAG, "onRecordEnd portraitId : " + portraitId + "; errCode : " + errorCode);
			}
		});

		UE4.setRequestLeaveAvatarShowListener(new GameActivityThunk.RequestLeaveAvatarShowListener() {
			@Override
			public void onRequestLeaveAvatarShow() {
				Log.d(TAG, "onRequestLeaveAvatarShow");
			}
		});

		UE4.setRequestShowFeedbackListener(new GameActivityThunk.RequestShowFeedbackListener() {
			@Override
			public void onRequestShowFeedback() {
				Log.d(TAG, "onRequestShowFeedback");
			}
		});
	}
	private void initUI(){
		mRootView = new FrameLayout(this);
		// The root layout is sized to the screen dimensions reported by GameActivityExample rather
		// than to the window.
		ViewGroup.LayoutParams rootViewParam = new FrameLayout.LayoutParams(
				GameActivityExample.getScreenWidth(this),
				GameActivityExample.getScreenHeight(this)
		);
		setContentView(mRootView, rootViewParam);
		mButtonContainer = new LinearLayout(this);
		LinearLayout.LayoutParams containerParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		mRootView.addView(mButtonContainer, containerParam);

		mButtonContainer.setOrientation(LinearLayout.VERTICAL);
		// The usable height, less 100 px, is split into size + 1 slots, leaving one slot spare;
		// with a 2000 px screen and the ten entries from onCreate, each button is (2000 - 100) /
		// 11 = 172 px tall.
		int itemHeight = (GameActivityExample.getScreenHeight(this) - 100) / (mDemoPageMap.size() + 1);

		for (final Map.Entry<String, Class<? extends Activity>> entry : mDemoPageMap.entrySet()) {
			Button button = new Button(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					itemHeight
					);
			params.gravity = Gravity.CENTER;
			button.setLayoutParams(params);
			button.setText(entry.getKey());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Class<? extends Activity> c = entry.getValue();
					// The identity comparison means only the view-mode example gets the listeners
					// and the delayed recording, even though other labels also map to activities.
					if (GameActivityExample.class == c)
					{
						initListener();
						startRecord();
						startActivity(GameActivityDemo.this, entry.getValue());
					}
					else
					{
						startActivity(GameActivityDemo.this, entry.getValue());
					}
				}
			});
			mButtonContainer.addView(button);
		}
	}
	private void showLoading(){
		progressDialog = ProgressDialog.show(this, "提示", "正在加载资源...");
	}
	/**
	 * This overload takes a Context and a class, so it does not replace
	 * Activity.startActivity(Intent), which it calls at the end.
	 */
	private void startActivity(Context context, Class<? extends Activity> activityClass){
		Intent intent = new Intent(context, activityClass);
		// WorldActivity gets view type 0, and every other target gets ZPLAN_PAGE_TYPE_POTO; all
		// targets receive network state 1.
		if (WorldActivity.class == activityClass)
		{
			intent.putExtra(UE4.AVATAR_VIEW_TYPE_KEY, 0);
		}
		else
		{
			intent.putExtra(UE4.AVATAR_VIEW_TYPE_KEY, UE4.ZPLAN_PAGE_TYPE_POTO);
		}
		intent.putExtra(UE4.NET_STATE_CHANGED_KEY, 1);
		context.startActivity(intent);
	}

	private void startRecord(){
		// The handler is created lazily on the first recording request and then reused, so
		// onDestroy can remove every pending callback through this one instance.
		if (mHandler == null)
		{
			mHandler = new Handler(Looper.getMainLooper());
		}
		// The recording starts 10000 ms after the click, once the target activity is in front;
		// repeated clicks queue one recording per click.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				UE4.recordAvatarPortrait(0, 0, 20, 300, 300);
			}
		}, 10000);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The native libraries are loaded before any hook or page can reach engine code.
		UE4.loadLibraries(false, true);
		//切换方式一：常驻模式
		GameActivitySwitching.listener = new GameActivitySwitching.IListener()
		{
			@Override
			public void onSwitch(Context context)
			{
				Intent intent = new Intent(context, GameActivityExt.class);
				intent.putExtra(UE4.AVATAR_VIEW_TYPE_KEY, UE4.ZPLAN_PAGE_TYPE_POTO);
				intent.putExtra(UE4.NET_STATE_CHANGED_KEY, 1);
				context.startActivity(intent);
			}
		};
		//切换方式二：单例创建
		GameActivityBase.singletonListener = new GameActivityBase.SingletonListener() {
			@Override
			public GameActivityBase create(Context context) {
				return GameActivity.CreateSingleton(context);
			}
		};
		mDemoPageMap.put("服务模式", GameActivityClient.class);
		mDemoPageMap.put("视图模式", GameActivityExample.class);
		mDemoPageMap.put("原版模式", GameActivityExt.class);
		mDemoPageMap.put("模式切换", GameActivitySwitching.class);
		mDemoPageMap.put("多世界", GameActivityParallelWorld3.class);
		mDemoPageMap.put("视图模式-Avatar Show", GameActivityAvatarShow.class);
		// Two labels map to GameActivityExt; keys stay distinct, so each still gets its own
		// button.
		mDemoPageMap.put("原版模式-Avatar Show", GameActivityExt.class);
		mDemoPageMap.put("厘米秀离屏场景", CMShowActivity.class);
		mDemoPageMap.put("引擎重入", GameActivityReentry.class);
		mDemoPageMap.put("world", WorldActivity.class);
		// initUI must run after the map is filled, because both the button count and the item
		// height come from it.
		initUI();
		checkPermission();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A portrait recording still pending is dropped with the menu.
		if (mHandler != null)
		{
			mHandler.removeCallbacksAndMessages(null);
		}
		// The engine is destroyed only after the pending recording has been removed, so a queued
		// recordAvatarPortrait call cannot run afterwards.
		UE4.destroyEngine();
	}
}
