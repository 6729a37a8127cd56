// Stand-in for the in-app billing helper (Google Play billing), which no registry serves.
// Only the members the app calls. It always answers unpaid: setup succeeds, the inventory holds
// no purchase and every purchase flow fails. Only BillingHelper.activateLicense, called by a test,
// marks the item bought.
package com.prilaren.cvc.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.prilaren.cvc.billing.util.BillingHelper;
import com.prilaren.cvc.billing.util.BillingResult;
import com.prilaren.cvc.billing.util.Inventory;
import com.prilaren.cvc.billing.util.InventoryListener;
import com.prilaren.cvc.billing.util.PurchaseListener;
import com.prilaren.cvc.billing.util.SetupListener;

public class ActivationChecker
{
	public ActivationChecker(Context context, String key)
	{
	}

	/** No key in the stand-in. */
	public static String getLicenseKey()
	{
		return "";
	}

	public static boolean isActivated(Context context)
	{
		return BillingHelper.isActivated(context);
	}

	public void prepare()
	{
	}

	public void startSetup(SetupListener listener)
	{
		listener.onSetupFinished(new BillingResult(BillingResult.OK));
	}

	public void queryPurchases(InventoryListener listener)
	{
		listener.onQueryFinished(new BillingResult(BillingResult.OK), new Inventory());
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType,
		int requestCode, PurchaseListener listener, String extraData)
	{
		listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public void dispose()
	{
	}
}
