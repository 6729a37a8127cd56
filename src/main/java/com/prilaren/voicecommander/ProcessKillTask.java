/*
 * Timer task that, when it runs, kills the application's own process by its pid.
 */
package com.prilaren.voicecommander;

import java.util.TimerTask;

final class ProcessKillTask extends TimerTask
{
	final LogStateReceiver receiver;
	
	ProcessKillTask(LogStateReceiver receiver)
	{
		this.receiver = receiver;
	}
	@Override
	public final void run()
	{
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
