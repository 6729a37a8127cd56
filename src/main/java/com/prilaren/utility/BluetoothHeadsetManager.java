/*
 * Owns the headset profile proxy and the device used for voice recognition on behalf of a
 * HeadsetConnector host. start registers a HeadsetReceiver for connection and audio broadcasts and
 * requests the proxy; HeadsetServiceListener later fills headset and device, and the receiver
 * keeps device and the host's flags current. release undoes both registrations. The
 * voice-recognition calls work only once headset and device are both set.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.IntentFilter;

public final class BluetoothHeadsetManager {

    private BluetoothAdapter adapter = null;
    BluetoothHeadset headset = null;
    BluetoothDevice device = null;

    private HeadsetReceiver receiver = null;
    HeadsetConnector host = null;
    private BluetoothProfile.ServiceListener serviceListener = new HeadsetServiceListener(this);

    /**
     * Returns true only when an adapter exists, is enabled and accepts the proxy request; every
     * other path calls release and returns false.
     */
    public final boolean start(HeadsetConnector c) {
        boolean r = true;

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.isEnabled() == true) {
                // host is set before registering, because the receiver and the service listener
                // drop events while host is null.
                host = c;
                receiver = new HeadsetReceiver(this);
                final IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                host.context.registerReceiver(receiver, filter);
                r = adapter.getProfileProxy(c.context, serviceListener, BluetoothProfile.HEADSET);
                if (r) {
                    Logger.info("Init OK");
                    return r;
                }
            } else {
                Logger.info("Bluetooth is disable.");
            }
        }

        // On failure with a missing or disabled adapter, host is still null, so release only
        // clears the adapter reference.
        release();
        Logger.info("Init fail!");

        return false;
    }

    /**
     * Each reference is nulled after use, so a second call does nothing but log. Clearing host
     * makes both listeners ignore later events.
     */
    public final void release() {
        if (adapter != null) {

            if (headset != null) {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                headset = null;
            }

            adapter = null;
        }

        if (host != null) {

            if (receiver != null) {
                host.context.unregisterReceiver(receiver);
                receiver = null;
            }

            host = null;
        }

        Logger.info("Release");
    }

    public final boolean startVoiceRecognition() {
        boolean r = false;
        // Returns false without calling the headset when the proxy is not yet connected or no
        // device has been stored.
        if (headset != null && device != null) {
            r = headset.startVoiceRecognition(device);
        }
        Logger.info("startVoiceRecognition retrun " + r);
        return r;
    }

    public final boolean stopVoiceRecognition() {
        boolean r = false;
        if (headset != null && device != null) {
            r = headset.stopVoiceRecognition(device);
        }
        Logger.info("stopVoiceRecognition retrun " + r);
        return r;
    }
}
