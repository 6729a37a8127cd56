/*
 * Any button click sends ACTION_KILL_SERV through the activity's command sender, then finishes the
 * activity; the which argument is not checked, so every button acts the same.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;
import android.content.Intent;

import com.prilaren.cvc.config.ActionNames;

final class KillServiceClickListener implements DialogInterface.OnClickListener
{
	final VoiceCommanderActivity activity;
	
	KillServiceClickListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Intent intent = new Intent(ActionNames.ACTION_KILL_SERV);
		activity.commandSender.dispatch(intent);
		activity.finish();
	}
}
