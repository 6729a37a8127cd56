/*
 * Dialog listener that treats a button press and a cancellation alike, by simulating a click on
 * the main panel's restart button.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;

final class ButtonForwarder implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	final VoiceCommanderActivity activity;

    ButtonForwarder(VoiceCommanderActivity voiceCommanderActivity) {
        activity = voiceCommanderActivity;
    }

	public final void onClick(DialogInterface dialog, int which) {
		activity.mainPanel.restartButton.performClick();
	}

	public final void onCancel(DialogInterface dialog) {
		activity.mainPanel.restartButton.performClick();
	}

}
