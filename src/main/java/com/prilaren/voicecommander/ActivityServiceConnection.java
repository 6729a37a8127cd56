/*
 * Keeps the activity's service field in step with the bound service: connecting wraps the binder
 * via VoiceCommanderServiceStub.asInterface and disconnecting sets it to null, so users must
 * null-check it.
 */
package com.prilaren.voicecommander;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ActivityServiceConnection implements ServiceConnection
{
	final VoiceCommanderActivity activity;
	
	ActivityServiceConnection(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		activity.service = VoiceCommanderServiceStub.asInterface(service);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		activity.service = null;
	}
}
