/*
 * Counts ApplicationPage activities that exist and that are resumed in static counters, so other
 * code can test for an open page or close them all through waitForClose. onCreate sets the
 * inherited category to 1 before the base setup runs and registers a FinishReceiver, which
 * onDestroy releases.
 */
package com.prilaren.VocabSetting;

import android.content.Context;
import android.os.Bundle;

import com.prilaren.utility.Logger;

public class ApplicationPage extends VoiceTagBase implements Finishable
{
	static public boolean isAnyResumed()
	{
		return (resumedCount > 0);
	}
	
	public static boolean isAnyCreated()
	{
		return (instanceCount > 0);
	}
	
	public static boolean waitForClose(Context context)
	{
		if (isAnyCreated() && context != null)
		{
			// Asks the open pages to finish, then polls every 16 ms until none remains or the tick
			// budget from toTickCount runs out; true means all have closed.
			int timeOut = FinishReceiver.toTickCount(0L);
			FinishReceiver.sendFinish(context, ApplicationPage.class);
			while (timeOut-- > 0 && isAnyCreated())
			{
				try
				{
					Thread.sleep(16);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		return !isAnyCreated();
	}
	
	private static int instanceCount = 0;
	private static int resumedCount = 0;

	private FinishReceiver finishReceiver = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		category = 1;
		instanceCount++;
		finishReceiver = FinishReceiver.create(this, this);
		super.onCreate(savedInstanceState);
	}

	protected void onResume()
	{
		// The inherited resumed flag makes a repeated onResume add only once.
		resumedCount += (resumed) ? 0 : 1;
		resumed = true;
		super.onResume();
	}
	
	protected void onPause()
	{
		resumedCount -= (resumed) ? 1 : 0;
		resumed = false;
		super.onPause();
	}

	protected void onDestroy()
	{
		Logger.log("[onDestroy]");
		super.onDestroy();

		if (finishReceiver != null)
		{
			finishReceiver.release();
		}
		
		// Removes a page that is destroyed while still counted as resumed.
		resumedCount -= (resumed) ? 1 : 0;
		instanceCount--;
	}
}
