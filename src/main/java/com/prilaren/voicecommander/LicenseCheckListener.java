/*
 * Once billing setup succeeds, asks the license checker for existing purchases and reports to the
 * activity's licenseCallback; a failed setup, or a checker already set to null, does nothing.
 */
package com.prilaren.voicecommander;

import com.prilaren.cvc.billing.util.BillingResult;
import com.prilaren.cvc.billing.util.SetupListener;

final class LicenseCheckListener implements SetupListener
{
	final VoiceCommanderActivity activity;
	
	LicenseCheckListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onSetupFinished(BillingResult result)
	{
		if (result.isSuccess() && activity.licenseChecker != null)
		{
			activity.licenseChecker.queryPurchases(activity.licenseCallback);
		}
	}
}
