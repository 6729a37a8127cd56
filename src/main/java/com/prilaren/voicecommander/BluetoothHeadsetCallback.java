/*
 * Keeps the application-wide Bluetooth headset flag in step with the headset monitor's connect and
 * disconnect callbacks. On connect it also reads the connected device's name, and when that name
 * equals "SWR30" ignoring case it stores a true "SWR30" entry in the private "Setting"
 * preferences.
 */
package com.prilaren.voicecommander;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prilaren.utility.HeadsetCallback;
import com.prilaren.utility.Logger;

final class BluetoothHeadsetCallback implements HeadsetCallback
{
	final VoiceCommanderApplication application;
	BluetoothHeadsetCallback(VoiceCommanderApplication application)
	{
		this.application = application;
	}
	@Override
	public final void onConnected()
	{
		String BTHeadsetName = application.headsetMonitor.getDeviceName();
		// isEmpty is true for both null and empty, so compareToIgnoreCase is only reached with a
		// real name.
		boolean bIsSWR30 = (!TextUtils.isEmpty(BTHeadsetName) && BTHeadsetName.compareToIgnoreCase("SWR30") == 0);
		
		VoiceCommanderApplication.bluetoothHeadsetConnected = true;
        
        Logger.debug("sBTHeadsetName = " + BTHeadsetName);
        Logger.debug("bSWR30 = " + bIsSWR30);
        
        if(bIsSWR30)
        {
        	// Only ever written as true here; onDisconnected clears the connection flag but leaves
        	// this preference unchanged.
        	final SharedPreferences pref = application.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        	final SharedPreferences.Editor prefEditor = pref.edit();
        	prefEditor.putBoolean("SWR30", true);
        	prefEditor.commit();
        }
	}
	@Override
	public final void onDisconnected()
	{
		VoiceCommanderApplication.bluetoothHeadsetConnected = false;
	}
}
