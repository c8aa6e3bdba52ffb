/*
 * Drives AudioCollector and HeadsetPlugObserver under Robolectric by faking wired-plug and
 * Bluetooth headset broadcasts and Bluetooth adapter state, then checks what each one leaves
 * behind. Every broadcast goes through send. send idles the main looper, so the receivers have run
 * before any assertion. The collector tests read the route from AudioManager's mode and
 * speakerphone flag. While recording with no headset, the route is communication mode with the
 * speaker on. While a headset is present, it is normal mode with the speaker off. The observer
 * test collects the states it reports into a list and also queries its current headset type
 * directly.
 */
package com.tencent.wx.gamelive.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadsetRoutingTest {
    private Activity activity;
    private AudioManager audio;

    @Before
    public void setUp() {
        // Runs before every test. If the native library cannot be found on the library path, setUp
        // fails with an UnsatisfiedLinkError.
        System.loadLibrary("owl");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = activity.getSystemService(AudioManager.class);
    }

    private void send(Intent intent) {
        activity.sendBroadcast(intent);
        // Robolectric delivers the broadcast through the main looper. Without idling it, the
        // receivers would not have run yet, and the assertions would see the route from before the
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent plug(int state) {
        // The "state" extra is 1 for plugged and 0 for unplugged. Callers also send an
        // ACTION_HEADSET_PLUG intent with no extra at all, to check that it changes nothing.
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    private static Intent bluetooth(int state) {
        return new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state);
    }

    /**
     * Only sets the shadow adapter's state and sends no broadcast. Code that queries the adapter
     * sees an A2DP headset, but no receiver is told.
     */
    private void connectBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * Checks both halves of the route together. Normal mode with the speaker on (after stopAudio)
     * differs from normal mode with it off (while a headset is in).
     */
    private void assertRoute(int mode, boolean speaker) {
        assertEquals(mode, audio.getMode());
        assertEquals(speaker, audio.isSpeakerphoneOn());
    }

    @Test
    public void recordingRoutesToTheSpeakerOnlyWithoutHeadsets() {
        AudioCollector collector = new AudioCollector(activity);
        collector.startAudio(8);
        assertRoute(AudioManager.MODE_IN_COMMUNICATION, true);

        // The flag is set before the broadcast, so a receiver that asks AudioManager agrees with
        // the intent's state of 1.
        audio.setWiredHeadsetOn(true);
        send(plug(1));
        assertRoute(AudioManager.MODE_NORMAL, false);
        // While the wired headset stays in, a plug intent without a state and a Bluetooth
        // disconnect must both leave the route alone.
        send(new Intent(Intent.ACTION_HEADSET_PLUG));
        send(bluetooth(BluetoothProfile.STATE_DISCONNECTED));
        assertRoute(AudioManager.MODE_NORMAL, false);

        connectBluetooth();
        // With a wired headset in and A2DP connected on the adapter, both kinds are present and
        // the state is 3.
        assertEquals(3, collector.getAudioDeviceConnectionState());
        audio.setWiredHeadsetOn(false);
        send(plug(0));
        // Unplugging the wired headset keeps normal mode, because the adapter still shows an A2DP
        // headset.
        assertRoute(AudioManager.MODE_NORMAL, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_DISCONNECTED);
        send(bluetooth(BluetoothProfile.STATE_DISCONNECTED));
        // Only once the adapter and the broadcast both show Bluetooth gone does recording return
        // to communication mode on the speaker.
        assertRoute(AudioManager.MODE_IN_COMMUNICATION, true);

        collector.stopAudio();
        // stopAudio restores normal mode but leaves the speakerphone on. A plug after that no
        // longer moves the route.
        assertRoute(AudioManager.MODE_NORMAL, true);
        send(plug(1));
        assertRoute(AudioManager.MODE_NORMAL, true);
    }

    @Test
    public void bluetoothRoutesOnlyWithScoOffCall() {
        AudioCollector collector = new AudioCollector(activity);
        collector.startAudio(8);
        send(bluetooth(BluetoothProfile.STATE_DISCONNECTED));
        assertRoute(AudioManager.MODE_IN_COMMUNICATION, true);
        // While Bluetooth SCO is not available off call, a connected Bluetooth headset must not
        // take the route away from the speaker.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(false);
        send(bluetooth(BluetoothProfile.STATE_CONNECTED));
        assertRoute(AudioManager.MODE_IN_COMMUNICATION, true);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        send(bluetooth(BluetoothProfile.STATE_CONNECTED));
        assertRoute(AudioManager.MODE_NORMAL, false);
        send(bluetooth(BluetoothProfile.STATE_DISCONNECTED));
        assertRoute(AudioManager.MODE_IN_COMMUNICATION, true);
        // The adapter itself shows no headset here, because connectBluetooth was never called.
        // Only this broadcast claims one.
        send(bluetooth(BluetoothProfile.STATE_CONNECTED));
        collector.stopAudio();
        // The headset left while nothing listened (the adapter shows none): the next start uses the speaker.
        collector.startAudio(8);
        assertRoute(AudioManager.MODE_IN_COMMUNICATION, true);
        collector.stopAudio();
    }

    @Test
    public void headsetObserverReportsPlugsAndQueriesBothKinds() {
        List<Integer> states = new ArrayList<>();
        // Each reported state is appended to the list, in order.
        HeadsetPlugObserver observer = new HeadsetPlugObserver(states::add, activity);
        observer.registerHeadsetPlugReceiver();
        send(plug(1));
        send(plug(0));
        send(new Intent(Intent.ACTION_HEADSET_PLUG));
        send(bluetooth(BluetoothProfile.STATE_CONNECTED));
        send(bluetooth(BluetoothProfile.STATE_CONNECTING));
        send(bluetooth(BluetoothProfile.STATE_DISCONNECTED));
        // Six broadcasts produce four reports, so two of them are expected to report nothing.
        assertEquals(List.of(1, 0, 2, 0), states);

        // Neither flag is set yet: setWiredHeadsetOn has not been called and the adapter shows no
        // A2DP, so earlier broadcasts alone leave no headset.
        assertEquals(HeadsetPlugObserver.HEADSET_TYPE_NONE, observer.getHeadsetState());
        audio.setWiredHeadsetOn(true);
        connectBluetooth();
        // A wired headset plus a connected A2DP profile give 3, both kinds at once.
        assertEquals(3, observer.getHeadsetState());

        observer.unregisterHeadsetPlugReceiver();
        // Unregistering a second time must not throw.
        observer.unregisterHeadsetPlugReceiver();
        send(plug(1));
        // After unregistering, plugs are no longer reported, so the list keeps its four entries.
        assertEquals(4, states.size());
    }
}
