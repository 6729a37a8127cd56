/*
 * Forwards headset connection broadcasts to a BluetoothHeadsetHelper's callback, storing the
 * connected device's name and address first. The connected and disconnected states each fire one
 * callback; transitional states are logged and otherwise ignored.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HeadsetStateReceiver extends BroadcastReceiver {

	final BluetoothHeadsetHelper owner;

	HeadsetStateReceiver(BluetoothHeadsetHelper helper) {
        owner = helper;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.info("Get action %s.", action);

        // Other actions are only logged; the helper registers just this one.
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

            final BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            final int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
            Logger.info("ACTION_CONNECTION_STATE_CHANGED, BluetoothDevice is : " + (bluetoothDevice != null ? bluetoothDevice.getName() : null));
            if (state == BluetoothProfile.STATE_CONNECTED) {
                // A missing device extra keeps the previous name and address, and the log and
                // callback still report a connection.
                if (bluetoothDevice != null) {
                	owner.deviceName = bluetoothDevice.getName();
                	owner.deviceAddress = bluetoothDevice.getAddress();
                }
                Logger.info(owner.deviceName + " is connected.");
                owner.callback.onConnected();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.info("It is NOT connected.");
                owner.callback.onDisconnected();
            }

        }
    }
}
