/*
 * Cancelling the dialog finishes the owning activity but, unlike KillServiceCancelListener, sends
 * no kill-service action.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener
{
	final VoiceCommanderActivity activity;
	
	FinishCancelListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		activity.finish();
	}
}
