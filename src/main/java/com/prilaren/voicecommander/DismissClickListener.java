/*
 * Closes the dialog on any button click and does nothing else with the activity or the service.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
	final VoiceCommanderActivity activity;
	
	DismissClickListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
