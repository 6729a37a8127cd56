/*
 * Completes BluetoothHeadsetManager.start once the headset profile proxy is ready. It stores the
 * proxy, picks the first listed device as the manager's device, and reports it through the host's
 * connected flag and listener. Until this runs, headset stays null, so HeadsetReceiver drops
 * broadcasts and voice recognition returns false. Losing the proxy clears it and reports a
 * disconnect.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.util.List;

final class HeadsetServiceListener implements BluetoothProfile.ServiceListener {

    final BluetoothHeadsetManager owner;

    HeadsetServiceListener(final BluetoothHeadsetManager manager) {
        this.owner = manager;
    }

    public final void onServiceConnected(int profile, final BluetoothProfile bluetoothProfile) {
        Logger.info("Bluetooth profile id = %d", profile);
        // A proxy arriving after release has cleared host is ignored and not stored.
        if (this.owner.host == null) {
            Logger.info("m_oBtHeadset is null.");
            return;
        }
        this.owner.headset = (BluetoothHeadset) bluetoothProfile;
        final List<BluetoothDevice> connectedDevices = this.owner.headset.getConnectedDevices();
        if (connectedDevices != null && connectedDevices.size() > 0) {
            // device is set even when that device is not in STATE_CONNECTED, so voice recognition
            // can still be attempted on it.
            this.owner.device = connectedDevices.get(0);
            Logger.info("Assume BluetoothDevice is first one : " + this.owner.device.getName());
            if (this.owner.headset.getConnectionState(this.owner.device) == BluetoothProfile.STATE_CONNECTED) {
                Logger.info("It is connected.");
                this.owner.host.connected = true;
                if (this.owner.host.listener != null) {
                    this.owner.host.listener.onConnected(this.owner.host);
                }
            } else {
                Logger.info("It is NOT connected.");
                this.owner.host.connected = false;
                if (this.owner.host.listener != null) {
                    this.owner.host.listener.onDisconnected();
                }
            }
            if (connectedDevices.size() > 1) {
                Logger.debug("More than 2 headset devices:");
                for (final BluetoothDevice bluetoothDevice : connectedDevices) {
                    Logger.debug(bluetoothDevice.getName() + " : " + bluetoothDevice.toString());
                }
            }
        } else if (this.owner.host.listener != null) {
            this.owner.host.listener.onDisconnected();
        }
    }

    public void onServiceDisconnected(final int profile) {
        Logger.info("Bluetooth profile id = %d", profile);
        // Nulling headset makes HeadsetReceiver drop broadcasts and makes voice-recognition calls
        // return false until the proxy returns; device is left as it was.
        this.owner.headset = null;
        if (this.owner.host != null) {
            this.owner.host.connected = false;
            if (this.owner.host.listener != null) {
                this.owner.host.listener.onDisconnected();
            }
        }
    }
}
