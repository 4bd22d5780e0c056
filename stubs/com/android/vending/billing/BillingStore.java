// Stand-in for the Play store's billing service, which no machine here has: it answers that the
// subscription is not held. Only a test's own call sets it held, or makes the store fail.
package com.android.vending.billing;

import android.content.Intent;

public class BillingStore
{
	public static class StoreException extends Exception
	{
		public StoreException(String message)
		{
			super(message);
		}
	}

	private static boolean subscribed=false;
	private static String error=null;

	// for tests: whether the subscription is held from now on
	public static void setSubscribed(boolean held)
	{
		subscribed=held;
	}

	// for tests: the message the store fails with from now on, or null for none
	public static void setError(String message)
	{
		error=message;
	}

	public static boolean isSubscribed() throws StoreException
	{
		if(error!=null)
			throw new StoreException(error);
		return subscribed;
	}

	// the store's purchase screen, to be started for a result
	public static Intent purchaseIntent()
	{
		return new Intent("com.android.vending.billing.PURCHASE");
	}
}
