/*
 * Checks the subscription for an activity: once after construction, and again when the purchase
 * screen that upgradeNow starts returns, as long as the activity passes its results to
 * onActivityResult.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.eltario.drivenowtextlater.LicenseCallBack;
import com.eltario.drivenowtextlater.SubscriptionCheckerBase;

/**
 * The activity's subscription check: starts on creation, and its answer arrives later on the main
 * thread, as the store's would. Also starts the store's purchase flow.
 */
public class SubscriptionChecker extends SubscriptionCheckerBase
{
	/**
	 * Request code that matches the purchase screen's result.
	 */
	static final int PURCHASE_REQUEST=10001;

	public SubscriptionChecker(Activity activity, LicenseCallBack callBack)
	{
		super(activity,callBack);
		// The check is posted instead of called, so the callback runs after the constructor has
		// returned and never inside it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				doCheck();
			}
		});
	}

	public void upgradeNow()
	{
		((Activity)context).startActivityForResult(BillingStore.purchaseIntent(),PURCHASE_REQUEST);
	}

	// true when the result is the purchase flow's, which is then checked again
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode!=PURCHASE_REQUEST)
			return false;
		doCheck();
		return true;
	}
}
