/*
 * Receives headset connect and disconnect notices from BluetoothHeadsetHelper's listeners; neither
 * method carries device details.
 */
package com.prilaren.utility;

public interface HeadsetCallback {
	void onDisconnected();
	void onConnected();
}
