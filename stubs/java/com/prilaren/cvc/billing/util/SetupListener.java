// Stand-in for the in-app billing helper's setup callback (Google Play billing), which no
// registry serves.
package com.prilaren.cvc.billing.util;

public interface SetupListener
{
	void onSetupFinished(BillingResult result);
}
