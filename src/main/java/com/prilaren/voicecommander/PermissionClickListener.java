/*
 * Closes the dialog; for the positive button only, starts the in-app purchase on restricted
 * versions, and otherwise shows the market prompt with a ButtonForwarder handling both its click
 * and its cancel.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;

final class PermissionClickListener implements DialogInterface.OnClickListener
{
	final VoiceCommanderActivity activity;
	
	PermissionClickListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		if(which == DialogInterface.BUTTON_POSITIVE) {
			if (VoiceCommanderActivity.isRestrictedVersion()) {
				activity.startPurchase();
			} else {
				ButtonForwarder bf = new ButtonForwarder(activity);
				VoiceCommanderActivity.launchMarket(activity, bf, bf);
			}
		} 
	}
}
