// Stand-in for the in-app billing helper's purchase callback (Google Play billing), which no
// registry serves.
package com.prilaren.cvc.billing.util;

public interface PurchaseListener
{
	void onPurchaseFinished(BillingResult result, Purchase purchase);
}
