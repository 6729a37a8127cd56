/*
 * Reports the headset state once the profile proxy connects for a BluetoothHeadsetHelper. It
 * inspects only the first device the proxy lists. If that device is connected, it copies the
 * device's name and address into the helper and calls onConnected; otherwise it calls
 * onDisconnected. Losing the proxy also reports a disconnect.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.util.List;

final class HeadsetProfileListener implements BluetoothProfile.ServiceListener {

	final BluetoothHeadsetHelper owner;

	HeadsetProfileListener(BluetoothHeadsetHelper helper) {
        owner = helper;
    }

    @Override
	public final void onServiceConnected(int profile, final BluetoothProfile bluetoothProfile) {
		Logger.info("Bluetooth profile id = %d", profile);

        // The proxy is requested only for the HEADSET profile, so this cast matches.
        BluetoothHeadset headset = (BluetoothHeadset) bluetoothProfile;
        final List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
        // An empty or null list reports a disconnect without touching the stored name and address.
        if (connectedDevices != null && connectedDevices.size() > 0) {
        	BluetoothDevice device = connectedDevices.get(0);

            Logger.info("Assume BluetoothDevice is first one : " + device.getName());
            // A listed device may not be in STATE_CONNECTED; then nothing is stored and a
            // disconnect is reported.
            if (headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                Logger.info("It is connected.");
                owner.deviceName = device.getName();
                owner.deviceAddress = device.getAddress();
                owner.callback.onConnected();
            } else {
                Logger.info("It is NOT connected.");
                owner.callback.onDisconnected();
            }
            // Extra devices are only logged; the first one stays the reported one.
            if (connectedDevices.size() > 1) {
                Logger.debug("More than 2 headset devices:");
                for (final BluetoothDevice bluetoothDevice : connectedDevices) {
                    Logger.debug(bluetoothDevice.getName() + " : " + bluetoothDevice.toString());
                }
            }
        } else {
            owner.callback.onDisconnected();
        }
    }

    @Override
	public void onServiceDisconnected(final int profile) {
        owner.callback.onDisconnected();
    }
}
