/*
 * Asks BillingStore synchronously and calls the callback exactly once, including when the store
 * fails. A failure counts as not subscribed and passes on the store's message, and the same
 * boolean is also returned to the caller.
 */
package com.eltario.drivenowtextlater;

import android.content.Context;

import com.android.vending.billing.BillingStore;

/**
 * Asks the store whether the subscription is held and tells the callback.
 */
public class SubscriptionCheckerBase
{
	protected Context context;
	protected LicenseCallBack callBack;

	public SubscriptionCheckerBase(Context context, LicenseCallBack callBack)
	{
		this.context=context;
		this.callBack=callBack;
	}

	public boolean doCheck()
	{
		boolean paid=false;
		String err=null;
		try
		{
			paid=BillingStore.isSubscribed();
		}
		catch(BillingStore.StoreException e)
		{
			err=e.getMessage();
		}
		callBack.handleLicenseCheckRes(paid,err);
		return paid;
	}
}
