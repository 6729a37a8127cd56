/*
 * Tracks headset connection for a caller-supplied HeadsetCallback. init registers a
 * HeadsetStateReceiver for connection-state broadcasts and asks the adapter for the headset
 * profile proxy, whose HeadsetProfileListener reports the starting state. Both listeners write
 * deviceName and deviceAddress here and call callback, so init must run before either can fire.
 */
package com.prilaren.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;

public final class BluetoothHeadsetHelper {

	private Context context;

    HeadsetCallback callback;

    private BluetoothAdapter adapter = null;
    private HeadsetStateReceiver receiver = null;
    private BluetoothProfile.ServiceListener serviceListener = new HeadsetProfileListener(this);

    public final void init(Context c, HeadsetCallback listener) {
        context = c;
        callback = listener;

        // With no Bluetooth adapter, nothing is registered and callback is never invoked.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            receiver = new HeadsetStateReceiver(this);
            final IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            context.registerReceiver(receiver, filter);

            if (adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
                Logger.info("Init OK");
            }
        }
    }

    /**
     * Set only when a device is reported connected; a later disconnect leaves the last values in
     * place.
     */
    String deviceName = "";
    String deviceAddress = "";

    public final String getDeviceName() {
        return deviceName;
    }
}
