// Stand-in for the in-app billing helper's licence store (Google Play billing), which no registry
// serves. activateLicense keeps the bought flag; nothing in the stand-ins calls it with a purchase,
// so only a test's own call marks the item bought.
package com.prilaren.cvc.billing.util;

import android.content.Context;

public class BillingHelper
{
	private static final String PREFS = "BillingStandIn";
	private static final String KEY = "activated";

	public static void activateLicense(Context context)
	{
		context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.edit().putBoolean(KEY, true).commit();
	}

	public static boolean isActivated(Context context)
	{
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.getBoolean(KEY, false);
	}
}
