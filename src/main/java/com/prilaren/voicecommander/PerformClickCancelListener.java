/*
 * Any dialog button click triggers the main panel's restart button, the same action
 * CancelButtonListener runs on cancel.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;

final class PerformClickCancelListener implements DialogInterface.OnClickListener
{
	final VoiceCommanderActivity activity;
	
	PerformClickCancelListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.mainPanel.restartButton.performClick();
	}
}
