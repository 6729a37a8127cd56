/*
 * Handles the end of a purchase flow; a successful purchase of the "licensing" SKU for this app's
 * own package, with purchase state 0, activates the license.
 */
package com.prilaren.voicecommander;

import com.prilaren.cvc.billing.util.BillingHelper;
import com.prilaren.cvc.billing.util.BillingResult;
import com.prilaren.cvc.billing.util.Purchase;
import com.prilaren.cvc.billing.util.PurchaseListener;

final class LicenseResultListener implements PurchaseListener
{

	final VoiceCommanderActivity activity;

	LicenseResultListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPurchaseFinished(BillingResult hr, Purchase p) {
		if (activity.licenseChecker == null || hr.isFailure()) {
			return;
		}

		// Purchases for another package or SKU, or in any other state, are ignored.
		if (p.getPackageName().equals(activity.getPackageName())) {
			String skuId = p.getSku();
			if (skuId.compareTo("licensing") == 0 &&
					p.getPurchaseState() == 0) {
				// In-app item purchased.
				BillingHelper.activateLicense(activity);
			}
		}
	}
}
