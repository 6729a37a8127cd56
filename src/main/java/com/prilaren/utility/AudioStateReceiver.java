/*
 * Turns headset audio-state broadcasts into HeadsetListener callbacks and keeps the owning
 * HeadsetConnector's audioConnected flag, device name and device address in step. HeadsetConnector
 * registers it below SDK level 300. It acts only once ServiceListenerProxy has set the owner's
 * connected flag, and logs every other broadcast.
 */
package com.prilaren.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

final class AudioStateReceiver extends BroadcastReceiver {
	final HeadsetConnector owner;

	AudioStateReceiver(HeadsetConnector pOwner) {
		owner = pOwner;
	}

	@Override
	public final void onReceive(Context pContext, Intent pIntent) {
		if (!owner.connected) {
			Logger.info("Receive %s without connection");
		} else if (HeadsetConnector.actionAudioStateChanged.equals(pIntent.getAction())) {
			Parcelable oEvent = null;

			// A broadcast without the extra reads as stateError.
			int state = pIntent.getIntExtra(HeadsetConnector.extraAudioState, HeadsetConnector.stateError);

			if (state == HeadsetConnector.audioStateConnected) {
				oEvent = pIntent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");

				// When the broadcast carries no device, the name and address from the last update
				// are kept.
				if (null != oEvent) {
					owner.deviceName = BluetoothDeviceInfo.getDeviceName(oEvent);
					owner.deviceAddress = BluetoothDeviceInfo.getDeviceAddress(oEvent);
				}

				// The flag is set before the callback, so the listener already sees audio as
				// connected.
				owner.audioConnected = true;

				if (null != owner.listener) {
					owner.listener.onAudioConnected();
				}
			} else if (state == HeadsetConnector.audioStateDisconnected) {
				// Only a change from connected to disconnected notifies, so a repeated disconnect
				// broadcast gives one onAudioDisconnected. The flag is cleared after the callback,
				// so the listener still sees it true.
				if (owner.audioConnected) {
					if (null != owner.listener) {
						owner.listener.onAudioDisconnected();
					}

					owner.audioConnected = false;
				} else {
					Logger.info("Receive AUDIO_STATE_DISCONNECTED without audio connection");
				}
			} else {
				Logger.info("Receive unknown audio connection state: %d", state);
			}
		} else {
			Logger.info("Receive unknown Intent: %s", pIntent.getAction());
		}
	}
}
