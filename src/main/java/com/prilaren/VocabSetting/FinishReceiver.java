/*
 * Gives each Finishable a local broadcast receiver that listens for "<class name>.FINISH" on its
 * runtime class and calls finish on it. sendFinish posts that action in-process, so every
 * registered instance of the class is told to finish. Each receiver stays registered until release
 * is called.
 */
package com.prilaren.VocabSetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.prilaren.utility.Logger;

/**
 * The local receiver controller to receive the '<class name>.FINISH' action.
 * Call "FinishReceiver.create(Context, Finishable)" to create the receiver per activity 
 * to handle the action of the handler's class passively.
 * Call "FinishReceiver.sendFinish(Context, class)" to send the typed action
 * to finish every registered instance of the target class.
 */
public class FinishReceiver extends BroadcastReceiver {
	
	//======== static member variables and routines ========
	
	/**
	 * Create the notification class.
	 * 
	 * @param context: Service or Activity's context, can't be null
	 * @param finishHandler: the wrapper that will handle the finished notification, can't be null
	 * @return a new FinishReceiver instance, or null if an argument is null
	 */
	public static FinishReceiver create(Context context, Finishable finishHandler) {
		// Callers get null here and must check for it before later calling release.
		if(context == null || finishHandler == null) {
			Logger.error("%s is null", context == null ? "Context" : "FinishHandler");
			return null;
		}
		return new FinishReceiver(context, finishHandler);
	}
	
	/**
	 * @param baseContext: Service or Activity's context, can't be null
	 * @param baseClass: the class whose registered instances should finish, can't be null
	 */
	public static void sendFinish(Context baseContext, Class baseClass) {
		if(baseContext == null || baseClass == null) {
			Logger.error("%s is null", baseContext == null ? "Context" : "Class");
			return;
		}
		Intent finishIntent = new Intent(finishAction(baseClass));
		LocalBroadcastManager.getInstance(baseContext).sendBroadcast(finishIntent);
	}
	
	/**
	 * @param ms: duration in milliseconds
	 * @return the number of wait ticks for the duration, at least 1 for any positive duration
	 */
	public static int toTickCount(long ms) {
		if(ms <= 0)
			return 0;
		
		// Converts to 32 ms ticks by shifting right by 5: 1000 ms gives 31 and 20 ms gives 1,
		// because any positive duration below 32 rounds up to one tick.
		return ms > 31 ? (int)Math.min(ms >> 5, Integer.MAX_VALUE) : 1;
	}
	
	//======== non-static member variables and routines ========
	
	private Context context = null;
	private LocalBroadcastManager localBroadcastManager;
	private Finishable finishHandler = null;
	
	/**
	 * constructor
	 */
	private FinishReceiver(Context baseContext, Finishable notifier) {
		localBroadcastManager = LocalBroadcastManager.getInstance(baseContext);
		IntentFilter intentFilter = new IntentFilter();
		
		this.context = baseContext;
		this.finishHandler = notifier;
		
		//register the action of the handler's class, 'notifier' must not be null
		intentFilter.addAction(finishAction(notifier.getClass()));
		
		localBroadcastManager.registerReceiver(this, intentFilter);
	}
	
	private static String finishAction(Class classType) {
		// The action is the fully qualified class name with ".FINISH" appended.
		return classType != null ? String.format("%s.FINISH", classType.getName()) : "";
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// After release the handler is null, so a late broadcast only logs.
		if (finishHandler == null)
			Logger.warn("Instance has released already");
		else
			finishHandler.finish();
	}
	
	/**
	 * A second call only logs, since context is already null, and does not unregister again.
	 */
	public final void release() {
		if (context == null)
			Logger.warn("Instance has released already");
		else
			localBroadcastManager.unregisterReceiver(this);
		context = null;
		finishHandler = null;
	}
}
