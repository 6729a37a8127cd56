/*
 * Music-tag variant of VoiceTagBase that adds static created and resumed counters and a
 * FinishReceiver, so finishAll can ask every instance to finish. The counters rise in onCreate and
 * onResume and fall in onPause and onDestroy. They use the inherited resumed flag, so each
 * instance is counted at most once.
 */
package com.prilaren.VocabSetting;

import android.content.Context;
import android.os.Bundle;

import com.prilaren.utility.Logger;

public class MusicPage extends VoiceTagBase  
						implements Finishable
{
	private static int createdCount = 0;
	private static int resumedCount = 0;
	
	private FinishReceiver finishReceiver = null;
	
	public static boolean isAnyResumed() {
		return resumedCount > 0;
	}
	public static boolean isAnyCreated() {
		return createdCount > 0;
	}
	
	/**
	 * Finish all instance the pages
	 * Note:
	 *   It would return when create count is 0 or the wait ticks run out.
	 * Return:
	 *   When return true, page has quit exactly.
	 *   When return false, it may be closing
	 */
	public static boolean finishAll(Context context) {
		if (isAnyCreated() && context != null) {
			// toTickCount(0) is 0, so nothing waits; the result is true only if no instance
			// remains right after sending.
			int tick = FinishReceiver.toTickCount(0);	//quit now
			FinishReceiver.sendFinish(context, MusicPage.class);
			
			//wait for finish() all instance,
			//loop condition: no instance
			while (tick > 0 && isAnyCreated()) {	//test for instance stopping
				--tick;
				try {
					Thread.sleep(1000/60);
				}
				catch(InterruptedException exp) {
					//do nothing
				}
			}
		}
		return !isAnyCreated();
	}
	
	//-- method overrides
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the value is in place when the base class's onCreate runs.
		category = 2;	//music tags
		
		createdCount++;
		this.finishReceiver = FinishReceiver.create(this, this);
		
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		resumedCount += resumed ? 0 : 1;
		resumed = true;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		resumedCount -= resumed ? 1 : 0;
		resumed = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Logger.debug("[onDestroy]");
		
		super.onDestroy();
		
		if (this.finishReceiver != null)
			this.finishReceiver.release();
		
		// An instance destroyed while still resumed also leaves the resumed count.
		resumedCount -= resumed ? 1 : 0;
		createdCount--;
	}
}
