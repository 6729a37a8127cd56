/*
 * Takes the result of the purchase inventory query, stores the result and the inventory on the
 * activity, and activates the license when a "licensing" purchase is present.
 */
package com.prilaren.voicecommander;

import com.prilaren.cvc.billing.util.BillingHelper;
import com.prilaren.cvc.billing.util.BillingResult;
import com.prilaren.cvc.billing.util.Inventory;
import com.prilaren.cvc.billing.util.InventoryListener;

final class LicenseResponseListener implements InventoryListener
{
	final VoiceCommanderActivity activity;
	
	LicenseResponseListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onQueryFinished(BillingResult hr, Inventory inv)
	{
		// A null checker, result or inventory returns early and leaves the activity's fields as
		// they were.
		if (activity.licenseChecker == null || hr == null || inv == null) {
			return;
		}

		activity.purchaseHelper = hr;
		activity.billingListener = inv;
		if (inv.getPurchase("licensing") != null)
		{
			BillingHelper.activateLicense(activity);
		}
		if (hr.isFailure()) {
		}
	}
}
