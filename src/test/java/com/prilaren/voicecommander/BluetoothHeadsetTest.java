/*
 * Checks the Bluetooth headset path using Robolectric's shadow adapter, headset proxy and devices.
 * Prompts go to the SCO audio stream whether the headset is connected before the session starts or
 * during it. Connection broadcasts toggle VoiceCommanderApplication.bluetoothHeadsetConnected and
 * store a per-device preference. Every test uses the one Session field, and tearDown closes it and
 * resets the static flag and the LangResourceHelper override.
 */
package com.prilaren.voicecommander;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.prilaren.cvc.config2.LangResourceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own session, which tearDown
     * closes.
     */
    private final Session session = new Session();

    @After
    public void tearDown() {
        session.close();
        // The flag is static, so without this reset a connected state would carry into later
        // tests.
        VoiceCommanderApplication.bluetoothHeadsetConnected = false;
        // releasing the headset leaves the SCO switch on (no audio callback comes after release)
        LangResourceHelper.setOverride(false);
    }

    /**
     * Every device shares one address; only the name differs between tests.
     */
    private static BluetoothDevice device(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void theSessionSpeaksAndListensThroughAConnectedHeadset() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice device = device("Headset");
        shadowOf(headset).addConnectedDevice(device);
        // The connected device and the proxy are in place before the session and activity start,
        // so the headset is already there when the greeting is played.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        session.start(false).licensed();
        ActivityController<VoiceCommanderActivity> activity =
                Robolectric.buildActivity(VoiceCommanderActivity.class).setup();
        // the greeting is played to the headset once its SCO link is up
        session.waitFor(() -> session.streams.contains(AudioManager.STREAM_BLUETOOTH_SCO));
        assertTrue(headset.isAudioConnected(device));
        // streams holds only the SCO entry, so no prompt went out on another stream.
        assertEquals(1, session.streams.size());
        activity.pause().stop().destroy();
    }

    @Test
    public void aHeadsetConnectedDuringTheSessionTakesItsPrompts() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        session.start(false).licensed();
        // holdIn(3) and holdIn(-1) below bracket the window in which the headset connects
        // mid-session.
        session.holdIn(3);
        ActivityController<VoiceCommanderActivity> activity =
                Robolectric.buildActivity(VoiceCommanderActivity.class).setup();
        // no headset yet: the greeting plays on the phone; then one connects and opens its audio
        session.waitFor(() -> session.spoken().contains("#228"));
        BluetoothDevice device = device("Headset");
        shadowOf(headset).addConnectedDevice(device);
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        headset.startVoiceRecognition(device);
        // The idle lets the connection broadcast and the audio change be handled before the hold
        // is lifted.
        session.idle(20);
        session.holdIn(-1);
        session.waitFor(() -> session.sawState(21));
        assertTrue(session.spoken(), session.streams.contains(AudioManager.STREAM_BLUETOOTH_SCO));
        activity.pause().stop().destroy();
    }

    @Test
    public void theAppFollowsTheHeadsetAndKnowsTheBand() {
        // The disconnect below copies this intent and changes only the state, so both broadcasts
        // name the same device.
        Intent connected = new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("SWR30"))
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(connected);
        session.idle(20);
        assertTrue(VoiceCommanderApplication.bluetoothHeadsetConnected);
        // A connect stores true in the Setting preferences under the device's name.
        assertTrue(app.getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("SWR30", false));
        app.sendBroadcast(new Intent(connected).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        session.idle(20);
        assertFalse(VoiceCommanderApplication.bluetoothHeadsetConnected);
    }
}
