// Stand-in for Google Play services' LocationRequest: holds what LocationServices hands on to
// Android's LocationManager.
package com.google.android.gms.location;

public class LocationRequest
{
	public static final int PRIORITY_HIGH_ACCURACY=100;

	long interval;
	float smallestDisplacement;

	public static LocationRequest create()
	{
		// Interval and displacement start at zero, not at the real defaults.
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis)
	{
		interval=millis;
		return this;
	}

	// LocationManager delivers at the interval, so the fastest interval is not handed on
	public LocationRequest setFastestInterval(long millis)
	{
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters)
	{
		smallestDisplacement=meters;
		return this;
	}

	// the request always goes to the GPS provider, the high accuracy one
	public LocationRequest setPriority(int priority)
	{
		return this;
	}
}
