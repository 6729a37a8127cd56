/*
 * Binds the application context to a fixed external reporter service, passing the caller's package
 * name and optional tag/value pairs as intent extras. The static instance marks an active binding:
 * bindReporter sets it and clears it again on failure, and unbindReporter releases and clears it,
 * so each successful bind is matched by one unbind. The connection callbacks do nothing.
 */
package com.prilaren.cvc.config2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prilaren.utility.Logger;

import java.util.ArrayList;

final class ReporterConnection implements ServiceConnection {
	
	private static final ComponentName reporterComponent = new ComponentName("com.prilaren.tools.Reporter", "com.prilaren.tools.Reporter.ReporterService");
	private static ReporterConnection instance = null;
	
	private ReporterConnection() {
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder bd) {
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name) {
	}
	
	protected static boolean bindReporter(Context cx, String[][] extensions) {
		boolean bind = false;
		if (cx != null && instance == null) {
			Intent intent = new Intent();
			instance = new ReporterConnection();
			intent.setComponent(reporterComponent);
			intent.putExtra("com.prilaren.tools.Reporter.EXTEND_PACKAGE_NAME", cx.getPackageName());
			if (extensions != null && extensions.length > 0) {
				ArrayList<String> keyList = new ArrayList<String>(extensions.length);
				String[] taggedExt; String tag;
				for (int iExt = 0; iExt < extensions.length; iExt++) {
					taggedExt = extensions[iExt];
					// A row needs a non-null tag at [0] and value at [1]; shorter or partial rows
					// are skipped and extra elements ignored.
					if (taggedExt == null || taggedExt.length < 2 || taggedExt[0] == null || taggedExt[1] == null) {
						continue;
					}
					tag = taggedExt[0];
					// The first row with a given tag wins: {{"a","1"},{"a","2"}} sends a=1 and
					// lists "a" once.
					if (!keyList.contains(tag)) {
						intent.putExtra(tag, taggedExt[1]);
						keyList.add(tag);
					}
				}
				// The accepted tags, in input order, are also sent as one string array extra.
				if (!keyList.isEmpty()) {
					String[] keys = keyList.toArray(new String[keyList.size()]);
					intent.putExtra("com.prilaren.tools.Reporter.EXTEND_KEYS", keys);
				}
			}
			// Bound through the application context, which unbindReporter also uses.
			bind = cx.getApplicationContext().bindService(intent, instance, Context.BIND_AUTO_CREATE);
			// Clearing instance on failure lets a later call try again; while it is set, further
			// calls return false without binding.
			if (!bind) {
				instance = null;
				Logger.warn("Bind reporter failed");
			} else {
				Logger.trace();
			}
		}
		return bind;
	}
	
	protected static void unbindReporter(Context cx) {
		if (cx != null && instance != null) {
			cx.getApplicationContext().unbindService(instance);
			instance = null;
		}
	}
}
