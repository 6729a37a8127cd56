/*
 * Counts down five seconds, showing the owner's toast on every one-second tick, then cancels it
 * and clears the owner's reference.
 */
package com.prilaren.utility;

import android.os.CountDownTimer;

final class TimedToastTimer extends CountDownTimer
{
	final TimedToast owner;
	
	TimedToastTimer(TimedToast owner)
	{
		super(5000, 1000);
		this.owner = owner;
	}

	@Override
	public final void onTick(long millisUntilFinished)
	{
		owner.toast.show();
	}

	@Override
	public final void onFinish()
	{
		owner.toast.cancel();
		owner.toast = null;
	}
}
