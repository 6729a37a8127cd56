// Stand-in for the in-app billing helper's purchase record (Google Play billing), which no
// registry serves. Only the members the app calls.
package com.prilaren.cvc.billing.util;

public class Purchase
{
	private final String packageName;
	private final String sku;
	private final int purchaseState;

	public Purchase(String packageName, String sku, int purchaseState)
	{
		this.packageName = packageName;
		this.sku = sku;
		this.purchaseState = purchaseState;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public String getSku()
	{
		return sku;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}
}
