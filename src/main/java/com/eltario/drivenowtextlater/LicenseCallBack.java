/*
 * doCheck calls this on its own thread, and result is always false when err is set.
 */
package com.eltario.drivenowtextlater;

/**
 * Told the result of a subscription check: result is true when the subscription is held, err is
 * set when the store could not answer.
 */
public interface LicenseCallBack
{
	void handleLicenseCheckRes(boolean result, String err);
}
