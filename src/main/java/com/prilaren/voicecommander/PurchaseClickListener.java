/*
 * Any button click starts the purchase flow for the "licensing" item of type "inapp" with the
 * activity's request code; the outcome is delivered to activity.purchaseCallback.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;

final class PurchaseClickListener implements DialogInterface.OnClickListener
{
	final VoiceCommanderActivity activity;
	
	PurchaseClickListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.licenseChecker.launchPurchaseFlow(activity, "licensing",
				"inapp", activity.licenseRequestCode,
				activity.purchaseCallback, activity.getPackageName());
	}
}
