package com.prilaren.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilaren.cvc.config2.LangResourceHelper;

/**
 * Declared in the manifest for the boot, quick-boot, package and external-application broadcasts,
 * which a service cannot receive itself. It passes the action on to the Daemon, whose
 * onStartCommand handles each of them by action.
 */
public final class SystemEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LangResourceHelper.startDaemon(context, intent.getAction());
	}
}
