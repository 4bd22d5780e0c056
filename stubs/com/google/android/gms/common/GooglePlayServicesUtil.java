// Stand-in for Google Play services' GooglePlayServicesUtil: no machine here has the Play services
// app, so this answers SUCCESS unless a test's own call says otherwise.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	private static int status=ConnectionResult.SUCCESS;

	// for tests: the code that isGooglePlayServicesAvailable answers from now on
	public static void setStatus(int newStatus)
	{
		status=newStatus;
	}

	public static int isGooglePlayServicesAvailable(Context context)
	{
		return status;
	}
}
