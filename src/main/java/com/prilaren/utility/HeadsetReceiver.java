/*
 * Follows headset connection and audio broadcasts for a BluetoothHeadsetManager. It keeps the
 * manager's device and the host's connected and audioConnected flags in step, and forwards each
 * change to the host's listener when one is set. Connection changes replace device; audio changes
 * leave it alone.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HeadsetReceiver extends BroadcastReceiver {

    final BluetoothHeadsetManager owner;

    HeadsetReceiver(final BluetoothHeadsetManager bluetoothHeadsetManager) {
        this.owner = bluetoothHeadsetManager;
    }

    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // Broadcasts are dropped until the service listener holds the headset proxy, and after
        // release clears host. A headset connected after that is followed here.
        if (action == null || this.owner.host == null || this.owner.headset == null) {
            Logger.info("Get action %s at no headset service connection.", action);
            return;
        }

        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

            // Extras are read by their literal key strings. A missing state reads as -1 and so
            // falls into the disconnect branch.
            final BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            final int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
            Logger.info("ACTION_CONNECTION_STATE_CHANGED, BluetoothDevice is : " + (bluetoothDevice != null ? bluetoothDevice.getName() : null));
            // Any state other than STATE_CONNECTED, including connecting or disconnecting, clears
            // device. startVoiceRecognition then returns false until a new connect arrives.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                // The broadcast's device replaces any earlier one, so with several headsets the
                // last to connect is used; a null extra is stored as it is.
                this.owner.device = bluetoothDevice;
                this.owner.host.connected = true;
                if (this.owner.host.listener != null) {
                    this.owner.host.listener.onConnected(this.owner.host);
                }

                Logger.info("It is connected.");
            } else {
                this.owner.device = null;
                this.owner.host.connected = false;
                if (this.owner.host.listener != null) {
                    this.owner.host.listener.onDisconnected();
                }

                Logger.info("It is NOT connected.");
            }

        } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
            final int previousState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", -1);
            Logger.info("ACTION_AUDIO_STATE_CHANGED, nAudioState = %d, nAudioPrevState = %d", state, previousState);
            // audioConnected is set even when already true, so each repeated connected broadcast
            // calls onAudioConnected again.
            if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                this.owner.host.audioConnected = true;
                if (this.owner.host.listener != null) {
                    this.owner.host.listener.onAudioConnected();
                }
            } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && this.owner.host.audioConnected) {
                if (this.owner.host.listener != null) {
                    this.owner.host.listener.onAudioDisconnected();
                }

                this.owner.host.audioConnected = false;
                return;
            }
        }

    }
}
