/*
 * Connects a Google Play services fused location client and forwards each location fix to
 * MainService.receivedLocationUpdate, along with whether the GPS provider is enabled at that
 * moment. If Play services is unavailable, it broadcasts an error intent carrying the result code
 * instead, and locationClient stays null. Updates start from onConnected once the asynchronous
 * connect completes, and start again after a suspension. currentLocation is not written by the
 * listener; it holds whatever reference fix the service keeps through saveLocationAsPrevious and
 * reads through getLastLocation.
 */
package com.eltario.drivenowtextlater;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class MyLocationClient implements LocationListener,GoogleApiClient.ConnectionCallbacks,
                                            GoogleApiClient.OnConnectionFailedListener
{
    private Location currentLocation=null;
    private LocationRequest locationrequest=null;
    private boolean locationUpdateActive=false;
    GoogleApiClient locationClient=null;

    MainService serv;

    public MyLocationClient(MainService serv)
    {
        this.serv=serv;

        // The same result code is both the test and, on failure, the extra in the broadcast, so a
        // receiver can react to the specific reason.
        int resp=GooglePlayServicesUtil.isGooglePlayServicesAvailable(serv);
        if(ConnectionResult.SUCCESS == resp)
        {
            // This object is registered for the connection callbacks, so onConnected runs
            // setupLocationUpdates once connect finishes.
            locationClient=new GoogleApiClient.Builder(serv)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            locationClient.connect();
			System.out.println("LOCATION CLIENT CREATED");
        }
        else
        {
            Log.e("LocationClient","GooglePlay servives not available");
            Intent intent=new Intent("com.nassouh.textdrive.google_err");
            intent.putExtra(Constants.GOOGLE_ERROR, resp);
            serv.sendBroadcast(intent);
        }

    }

    @Override
    public void onLocationChanged(Location location) 
	{
		//Let service handle location Updates

        Log.d("LocationClient","location changed: "+location.toString());

        // The GPS flag is read fresh for every fix, so switching GPS on or off moves MainService
        // between its speed-history path and its network-accuracy checks from the next update on.
        LocationManager locationManager=(LocationManager)serv.getSystemService(Context.LOCATION_SERVICE);

		// The service decides whether to keep this fix as the new reference by calling
		// saveLocationAsPrevious; this callback does not store it.
		serv.receivedLocationUpdate(location,locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        
	}
    

    //currentLocation value sync write
    public void saveLocationAsPrevious(Location loc)
    {
    	// Uses the same lock as getLastLocation and setupLocationUpdates.
    	synchronized (this) 
    	{
    		currentLocation=loc;
		}
    }
    
    //currentLocation sync read
    public Location getLastLocation()
    {
    	synchronized (this) 
		{
			return currentLocation;
		}
    }
    
    public void setupLocationUpdates(int interval)
    {
        if(Constants.debug)
     	{
     		Toast.makeText(serv, "Location setup", Toast.LENGTH_SHORT).show();
     	} 
        synchronized (this)
        {
            // Updates are requested only while locationrequest is null. It is set below and cleared
            // when the connection is suspended, so the reconnection requests them again.
            if( null == locationClient )
                Log.v("LocationClient","no LocationManager!");

            else if( !locationClient.isConnected() )
                Log.v("LocationClient","LocationClient not connected!");

            else if( null == locationrequest )
            {
                locationUpdateActive=true;

                Log.d("LocationClient", "Location Updates started");

                locationrequest=LocationRequest.create();

                // Interval and fastest interval are equal, so fixes arrive about once per interval
                // in milliseconds and never faster.
                locationrequest.setInterval(interval);
                locationrequest.setFastestInterval(interval);
                // A zero displacement keeps fixes coming while stationary, so the service can
                // record non-driving samples too.
                locationrequest.setSmallestDisplacement(0);

                locationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationServices.FusedLocationApi.requestLocationUpdates(locationClient,locationrequest,this);
                Log.d("LocationClient","Start Location Updates first time");
            }
        }
    }

    public void stopLocationUpdates()
    {
        // The flag guard makes repeated calls, or calls before updates started, skip
        // removeLocationUpdates.
        if(locationUpdateActive)
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(locationClient,this);
            Log.d("LocationClient","Stop Location Updates");
            locationUpdateActive=false;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        locationUpdateActive=false;

        //stopServices
        stopLocationUpdates();

    }
    @Override
    public void onConnected(Bundle connectionHint)
    {
        // This also runs after a reconnect following onConnectionSuspended, which is how updates
        // resume.
        setupLocationUpdates(Constants.LOCATION_INT);

    }
    /**
     * MainService checks this before setting up updates for a start command whose Caller extra is
     * 1.
     */
    public boolean isLocUpdateActive()
    {
        return locationUpdateActive;
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        locationUpdateActive=false;
        // Clearing locationrequest lets the next onConnected pass the null check in
        // setupLocationUpdates and request updates again.
        locationrequest=null;
        stopLocationUpdates();
    }
}
