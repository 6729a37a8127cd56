/*
 * Turns cancelling a dialog into a simulated tap on the activity's restart button.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;

final class CancelButtonListener implements DialogInterface.OnCancelListener
{
	final VoiceCommanderActivity activity;
	
	CancelButtonListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// performClick runs the button's registered click listener, so cancelling takes the same
		// path as pressing restart.
		activity.mainPanel.restartButton.performClick();
	}
}
