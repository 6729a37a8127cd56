// Stand-in for the in-app billing helper's inventory (Google Play billing), which no registry
// serves. Only the members the app calls. It holds no purchase.
package com.prilaren.cvc.billing.util;

public class Inventory
{
	public Purchase getPurchase(String sku)
	{
		return null;
	}
}
