/*
 * A broadcast receiver that turns headset connect and disconnect broadcasts into listener calls,
 * and can also poll the current headset state on demand. The caller constructs it with a listener
 * and a context, then registers and unregisters it through that same stored context.
 * getHeadsetState returns a bit mask built from AudioManager and the Bluetooth adapter, while
 * onReceive reports one headset type per broadcast.
 */
package com.tencent.wx.gamelive.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.tencent.mars.ilink.xlog.Log;
import com.tencent.wx.gamelive.util.DeviceInfo;

//监听耳机插拔事件
public class HeadsetPlugObserver extends BroadcastReceiver
{
    private static final String TAG = "WXGameLive";
    private Context mContext;
    private HeadsetPlugListener mHeadsetPlugListener;
    
    /**
     * Called with HEADSET_TYPE_NONE, WIRED or WIRELESS, one value per broadcast, never a combined
     * mask.
     */
    public static interface HeadsetPlugListener {
        public abstract void onHeadsetPlug(int headsetType);
    }
    
    /**
     * Bit flags, so getHeadsetState returns 3 when a wired and a Bluetooth headset are both
     * connected.
     */
    public static final int HEADSET_TYPE_NONE = 0;
    public static final int HEADSET_TYPE_WIRED = 1; // 有线耳机
    public static final int HEADSET_TYPE_WIRELESS = 2; // 蓝牙耳机

    public HeadsetPlugObserver(HeadsetPlugListener headsetPlugListener, Context context) {
        mHeadsetPlugListener = headsetPlugListener;
        mContext = context;
    }

    /**
     * Polls instead of waiting for broadcasts. For example, wired plugged in with A2DP connected
     * gives 1 | 2 = 3. Bluetooth counts only when an adapter exists and is enabled.
     */
    public int getHeadsetState(){
        int iCurState = HEADSET_TYPE_NONE;

        //check wired headset
        AudioManager audioManager = (AudioManager)this.mContext.getSystemService(Context.AUDIO_SERVICE);
        boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
        if (isWiredHeadsetOn) {
            iCurState |= HEADSET_TYPE_WIRED;
            Log.i(TAG, "Wired Headset is On");
        }
        
        //check bluetooth headset
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && btAdapter.isEnabled()) {
            
            int iHeadset = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET); // 蓝牙头戴式耳机，支持语音输入输出
            int iA2dp = btAdapter.getProfileConnectionState(BluetoothProfile.A2DP); // 可操控蓝牙设备，如带播放暂停功能的蓝牙耳机
            if (iHeadset == BluetoothHeadset.STATE_CONNECTED || iA2dp == BluetoothHeadset.STATE_CONNECTED) {
                iCurState |= HEADSET_TYPE_WIRELESS;
                Log.i(TAG, "Bluetooth Headset is On");
            }
        }

        return iCurState;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // With no listener, broadcasts are ignored.
        if (mHeadsetPlugListener == null) {
            return;
        }
        
        String action = intent.getAction();
        
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {  
            Log.i(TAG, action);   
            // A missing extra defaults to 0, which is STATE_DISCONNECTED, so it is reported as
            // NONE. Connecting and disconnecting states report nothing.
            switch (intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0)) {  
                case BluetoothHeadset.STATE_DISCONNECTED:  
                    // NONE is sent without checking whether a wired headset is still plugged in;
                    // getHeadsetState gives the combined state.
                    mHeadsetPlugListener.onHeadsetPlug(HEADSET_TYPE_NONE);
                    break;  
                case BluetoothHeadset.STATE_CONNECTED:  
                    mHeadsetPlugListener.onHeadsetPlug(HEADSET_TYPE_WIRELESS);
                    break;  
                default:  
                    break;  
            }  
        }  
        else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Without the state extra, nothing is reported.
            if (intent.hasExtra("state")) {
                switch (intent.getIntExtra("state", 0)) {  
                case 0:
                    mHeadsetPlugListener.onHeadsetPlug(HEADSET_TYPE_NONE);
                    break;
                case 1:
                    mHeadsetPlugListener.onHeadsetPlug(HEADSET_TYPE_WIRED);
                    break;  
                default:  
                    break;  
                }  
            }  
        }
    }

    public void registerHeadsetPlugReceiver()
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

                // Registers this object itself, so unregisterHeadsetPlugReceiver must be called on
                // the same instance.
                mContext.registerReceiver(this, intentFilter);
            }
            catch (Exception e)
            {
                Log.i(TAG, "Registe headset failed!!! The exception is " + e.toString());
            }
        }
    }

    public void unregisterHeadsetPlugReceiver()
    {
        if (mContext != null)
        {
            try
            {
                // Unregistering when not registered throws IllegalArgumentException, which is
                // caught and logged here.
                mContext.unregisterReceiver(this);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Registe headset failed!!! The exception is " + e.toString());
            }
        }
    }
}
