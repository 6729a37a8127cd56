// Stand-in for the in-app billing helper's result type (Google Play billing), which no registry
// serves. Only the members the app calls.
package com.prilaren.cvc.billing.util;

public class BillingResult
{
	public static final int OK = 0;
	public static final int ERROR = 6;

	private final int response;

	public BillingResult(int response)
	{
		this.response = response;
	}

	public boolean isSuccess()
	{
		return response == OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
