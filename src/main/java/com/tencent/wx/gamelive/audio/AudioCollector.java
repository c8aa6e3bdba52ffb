/*
 * Manages audio routing and focus around native microphone capture. startAudio saves the current
 * audio mode and, when no headset is found, switches to communication mode with speakerphone on.
 * It then registers a plug receiver and starts native recording at 16 kHz with ChannelCount
 * channels. stopAudio reverses those steps and sets speakerphone from a fresh device check.
 * Context, AudioManager, connection flags, saved mode and focus request are static, so every
 * instance shares them. Focus changes pause or resume native capture only while the process is
 * foreground or visible.
 */
package com.tencent.wx.gamelive.audio;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.tencent.mars.ilink.xlog.Log;
import com.tencent.wx.gamelive.util.DeviceInfo;

public class AudioCollector implements AudioManager.OnAudioFocusChangeListener{
    private static final String TAG = "AudioCollector";

    /**
     * Mutable static read by startAudio, so a change only takes effect at the next start.
     */
    public static int ChannelCount = 1;
    public static final int SampleRate = 16000;

    /**
     * Static fields are shared across instances. Each constructor call replaces mContext and
     * mAudioManager for all of them.
     */
    private static Context mContext = null;
    private static AudioManager mAudioManager = null;
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static boolean mIsBluetoothConnected = false;
    private static boolean mIsHeadsetConnected = false;

    /**
     * Set only on API 26+ by requestAudioFocus. releaseAudioFocus abandons this same request.
     */
    private static AudioFocusRequest focusRequest = null;

    /**
     * Mode in effect before startAudio; stopAudio restores it. It stays MODE_NORMAL if stopAudio
     * runs before any startAudio.
     */
    private static int mCurMode = AudioManager.MODE_NORMAL;
    /**
     * Bit flags combined by getAudioDeviceConnectionState; Both equals Wired | Wireless.
     */
    private static final int kHeadsetState_None = 0;
    private static final int kHeadsetState_Wired = 1;
    private static final int kHeadsetState_Wireless = 2;
    private static  final int kHeadsetState_Both = 3;

    /**
     * Registered only between startAudio and stopAudio, this receiver keeps routing in step with
     * plug and Bluetooth events. Any exception thrown while handling is printed and dropped.
     */
    private BroadcastReceiver mHeadSetReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            try {
            	if(intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED))
	            {
	                int iCurState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
	                if (iCurState ==  BluetoothHeadset.STATE_CONNECTED)
	                {
	                    Log.i("AudioCollector", "bluetooth connect ,cur state is " + iCurState);

	                    // A Bluetooth headset that cannot carry SCO audio outside a call leaves
	                    // the flag false and routing unchanged.
	                    boolean isScoAvailableOffCall = mAudioManager.isBluetoothScoAvailableOffCall();
	                    if (! isScoAvailableOffCall)
	                    {
	                        Log.w("AudioCollector", "bluetooth connect, isBluetoothScoAvailableOffCall is " + mAudioManager.isBluetoothScoAvailableOffCall());
	                        return;
	                    }
	                    
	                    mIsBluetoothConnected = true;
	                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
	                    mAudioManager.setSpeakerphoneOn(false);
	                }
	                else if (iCurState == BluetoothHeadset.STATE_DISCONNECTED)
	                {
	                    Log.i("AudioCollector", "bluetooth disconnect,cur state is " + iCurState  + "  mIsHeadsetConnected:" + mIsHeadsetConnected);
	                    mIsBluetoothConnected = false;
	                    
	                    // Falls back to communication mode only when no wired headset is known.
	                    // Speakerphone turns on only if a fresh check, which also refreshes both
	                    // flags, finds nothing attached.
	                    if (! mIsHeadsetConnected)
	                    {
	                        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	                        if (getAudioDeviceConnectionState() == kHeadsetState_None)
	                        {
	                            mAudioManager.setSpeakerphoneOn(true);
	                        }
	                    }
	                }
	                else if (iCurState  == BluetoothHeadset.STATE_CONNECTING)
	                {
	                    Log.i("AudioCollector", "bluetoothHeadset connecting...");
	                }
	            }
	            else if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
	            {
	                // In ACTION_HEADSET_PLUG the state extra is 0 for unplugged and 1 for plugged;
	                // any other value changes nothing.
	                if (intent.hasExtra("state"))
	                {
	                    int iCurState = intent.getIntExtra("state", -1);
	                    switch (iCurState)
	                    {
	                    case 0:
	                        Log.i("AudioCollector", "headset disconnect ,cur state is " + iCurState + "  mIsBluetoothConnected: " + mIsBluetoothConnected);
	                        mIsHeadsetConnected = false;
	                        
	                        if (! mIsBluetoothConnected)
	                        {
	                            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	                            if (getAudioDeviceConnectionState() == kHeadsetState_None)
	                            {
	                                mAudioManager.setSpeakerphoneOn(true);
	                            }
	                        }
	                        break;
	                        
	                    case 1:
	                        Log.i("AudioCollector", "headset connect ,cur state is " + iCurState);
	                        mIsHeadsetConnected = true;
	                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
	                        mAudioManager.setSpeakerphoneOn(false);
	                        break;
	                
	                    default:
	                        break;
	                    }
	                    
	                    Log.i("AudioCollector", "BroadcastReceiver ACTION_HEADSET_PLUG onReceive");
	                }
	            }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Returns false only on API 22+ when this process's importance is foreground or visible. Older
     * APIs and a failed query both count as background, so onAudioFocusChange never acts there.
     */
    private static boolean isBackground() {
        Log.i("AudioCollector", "is background call.\n");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            try {
                ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(appProcess);
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    Log.i("AudioCollector", "is not background .\n");
                    return false;
                }
            } catch (Exception e) {
                Log.e("AudioCollector", "getMyMemoryState fail.\n");
            }
        }
        return true;
    }

    public void pauseAudio(){
        pauseRecording();
    }

    /**
     * On API 26+ this abandons the request stored by requestAudioFocus, so that call has to come
     * first. Below API 26 focus is abandoned by listener.
     */
    public void releaseAudioFocus(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mAudioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    public void requestAudioFocus(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // Accepting delayed gain lets the system grant focus later through onAudioFocusChange
            // instead of refusing outright.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();

            mAudioManager.requestAudioFocus(focusRequest);
        } else {
            // Before API 26, permanent focus is requested on the music stream with this object as
            // listener.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public void resumeAudio(){
        resumeRecording();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(TAG, "onAudioFocusChange: " + focusChange);
        // Every value other than AUDIOFOCUS_GAIN, including transient losses and ducking, pauses
        // capture. In background neither branch acts.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN ) { //AUDIOFOCUS_GAIN == 1
            if(!isBackground()){
                resumeAudio();
            }
        } else {
            if(!isBackground()){
                pauseAudio();
            }
        }
    }

    /**
     * Registers the inner receiver on mContext for wired plug and Bluetooth headset connection
     * changes, adding adapter state changes on two specific models. Failures are logged, not
     * thrown.
     */
    private void registerHeadsetPlugReceiver()
    {
        if (mContext != null)
        {
            try
            {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                if (("EVA-AL00".equals(DeviceInfo.getDeviceModel())) || ("Nexus 6P".equals(DeviceInfo.getDeviceModel())))
                {
                    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                }
                
                mContext.registerReceiver(mHeadSetReceiver, intentFilter);
            }
            catch (Exception e)
            {
                Log.i(TAG, "Registe headset failed!!! The exception is " + e.toString());
            }
        }
    }
    
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught here. A stopAudio without a matching startAudio therefore only logs.
     */
    private void unregisterHeadsetPlugReceiver()
    {
        if (mContext != null)
        {
            try
            {
                mContext.unregisterReceiver(mHeadSetReceiver);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Registe headset failed!!! The exception is " + e.toString());
            }
        }
    }

    /**
     * Native capture calls: startAudio and stopAudio use start and stop, and pauseAudio and
     * resumeAudio use pause and resume.
     */
    private native int startRecording(int channelCount, int sampleRate);
    private native void stopRecording();
    private native int pauseRecording();
    private native int resumeRecording();
    
    /**
     * Returns the flag mask, for example wired plus A2DP connected gives 1 | 2 = 3.
     * mIsHeadsetConnected and mIsBluetoothConnected are refreshed every call.
     */
    public int getAudioDeviceConnectionState()
    {
        boolean isWiredHeadsetOn = mAudioManager.isWiredHeadsetOn();
        if (isWiredHeadsetOn)
        {
            mIsHeadsetConnected = true;
        }
        else
        {
            mIsHeadsetConnected = false;
        }

        // The adapter is looked up lazily and cached. On a device without Bluetooth it stays null
        // and is looked up again on the next call.
        if (mBluetoothAdapter == null)
        {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Reset before checking, so a disabled adapter reports no Bluetooth even if the receiver
        // marked it connected earlier.
        mIsBluetoothConnected = false;

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
        {
            int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP); // 可操控蓝牙设备，如带播放暂停功能的蓝牙耳机
            int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET); // 蓝牙头戴式耳机，支持语音输入输出

            // Either profile counts. For example, A2DP connected with HEADSET disconnected still
            // sets the Wireless bit.
            if (headset == BluetoothHeadset.STATE_CONNECTED || a2dp == BluetoothHeadset.STATE_CONNECTED)
            {
                mIsBluetoothConnected = true;
            }
            
            Log.i(TAG, "getHeadsetDeviceStatus   a2dp:" + a2dp + " headset:" + headset + " mIsHeadsetConnected:" + mIsHeadsetConnected + " mIsBluetoothConnected:" + mIsBluetoothConnected);
        }

        //设置声音类型
        int iCurState = kHeadsetState_None;
        if (mIsHeadsetConnected)
        {
            iCurState |= kHeadsetState_Wired;
        }

        if (mIsBluetoothConnected)
        {
            iCurState |= kHeadsetState_Wireless;
        }

        return iCurState;
    }

    public void startAudio(int flag)
    {
        Log.i(TAG, "startAudio flag:" + flag);

        // Saved before any mode change so stopAudio can restore it.
        mCurMode = mAudioManager.getMode();

        int iState = getAudioDeviceConnectionState();
        Log.i(TAG, "AudioDeviceConnectionState:" + iState); // 0没有连外部设备， 1有线， 2无线， 3有线无线都有

        // Only with nothing attached are communication mode and speakerphone forced on. Otherwise
        // mode and speaker stay as they were.
        if (getAudioDeviceConnectionState() == kHeadsetState_None)
        {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(true);
        }

        // The receiver is registered before capture starts so plug changes during recording are
        // handled.
        registerHeadsetPlugReceiver();
        this.startRecording(ChannelCount, SampleRate);
        Log.i(TAG, "start audio record successful");
    }

    public void stopAudio()
    {
        // Unregistering first stops the receiver from changing the mode after the saved mode is
        // restored.
        unregisterHeadsetPlugReceiver();
        mAudioManager.setMode(mCurMode);
        stopRecording();
        Log.i(TAG, "stop audio record successful");

        //设置外放状态
        int iState = getAudioDeviceConnectionState();
        // Speakerphone is on only when the check returns 0. For example, a wired headset alone
        // gives 1, so the speaker is off.
        if (iState == kHeadsetState_None)
        {
            mAudioManager.setSpeakerphoneOn(true);
        }
        else
        {
            mAudioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Every other method dereferences mAudioManager, so an instance must be constructed before any
     * of them runs.
     */
    public AudioCollector(Context context)
    {
        mContext = context;
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }
}
