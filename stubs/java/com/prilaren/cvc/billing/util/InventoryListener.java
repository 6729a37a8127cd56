// Stand-in for the in-app billing helper's inventory callback (Google Play billing), which no
// registry serves.
package com.prilaren.cvc.billing.util;

public interface InventoryListener
{
	void onQueryFinished(BillingResult result, Inventory inventory);
}
