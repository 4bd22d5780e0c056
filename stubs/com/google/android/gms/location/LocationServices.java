// Stand-in for Google Play services' LocationServices: the fused provider lives in the Play
// services app, which no machine here has, so requests go on to Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices
{
	public static final Object API=new Object();
	public static final FusedLocationProviderApi FusedLocationApi=new FusedLocationProviderApi();

	public static class FusedLocationProviderApi
	{
		private final Map<LocationListener,android.location.LocationListener> forwarders=new HashMap<>();

		/**
		 * Returns nothing, where the real method returns a PendingResult.
		 */
		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
				final LocationListener listener)
		{
			// a new request for the same listener replaces the earlier one
			removeLocationUpdates(client,listener);
			android.location.LocationListener forwarder=new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			forwarders.put(listener,forwarder);
			// Runs whether or not the client is connected; the real API throws
			// IllegalStateException when it is not.
			manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,request.interval,
					request.smallestDisplacement,forwarder,Looper.getMainLooper());
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
		{
			android.location.LocationListener forwarder=forwarders.remove(listener);
			if(forwarder!=null)
				manager(client).removeUpdates(forwarder);
		}

		private static LocationManager manager(GoogleApiClient client)
		{
			return (LocationManager)client.getContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
}
