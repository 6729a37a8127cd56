package com.prilaren.utility;

import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * Keeps a Toast on screen for about five seconds by showing it again every second.
 */
public final class TimedToast
{
	private CountDownTimer timer;
	Toast toast;

	public TimedToast(Toast toast)
	{
		this.toast = toast;
		// Each show lasts the short duration; the timer shows it again every second.
		toast.setDuration(Toast.LENGTH_SHORT);
		timer = new TimedToastTimer(this).start();
	}

	public final void cancel()
	{
		timer.cancel();
		// toast is null once the timer has finished and cancelled it.
		if (toast != null)
			toast.cancel();
	}
}
