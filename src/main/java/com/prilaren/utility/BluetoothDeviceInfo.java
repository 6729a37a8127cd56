/*
 * Reads the name and address from an object that may be a BluetoothDevice. Anything else,
 * including null, yields an empty string, so reflected results can be passed in without checks.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothDevice;

public final class BluetoothDeviceInfo {
	/*******************************
	 * Static Functions
	 *******************************/
	
	// device name
	public static String getDeviceName(Object pDevice) {
		if (pDevice instanceof BluetoothDevice) {
			return ((BluetoothDevice)pDevice).getName();
		} else {
			return "";
		}
	}
	
	// device address
	public static String getDeviceAddress(Object pDevice) {
		if (pDevice instanceof BluetoothDevice) {
			return ((BluetoothDevice)pDevice).getAddress();
		} else {
			return "";
		}
	}
}
