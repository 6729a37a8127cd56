/*
 * When the dialog is cancelled, sends ACTION_KILL_SERV through the activity's command sender and
 * then finishes the activity, so cancel closes both the service and the screen.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;
import android.content.Intent;

import com.prilaren.cvc.config.ActionNames;

final class KillServiceCancelListener implements DialogInterface.OnCancelListener
{
	final VoiceCommanderActivity activity;
	
	KillServiceCancelListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		Intent intent = new Intent(ActionNames.ACTION_KILL_SERV);
		activity.commandSender.dispatch(intent);
		activity.finish();
	}
}
