/*
 * Supplies location fixes to MainService through the platform LocationManager instead of Play
 * services. The constructor picks the best enabled provider that meets fine-accuracy, low-power,
 * speed-required criteria, then requests updates right away. Each fix is passed to
 * receivedLocationUpdate with the GPS flag fixed at true, and afterwards stored as currentLocation
 * under this object's lock.
 */
package com.eltario.drivenowtextlater;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class MyLocationClient2 implements LocationListener
{
    private Location currentLocation=null;
    private boolean locationUpdateActive=false;

    MainService serv;
    LocationManager mLocMan;
    Criteria mCriteria;
    String mProvider;

    public MyLocationClient2(MainService serv)
    {
        this.serv=serv;

        mLocMan=(LocationManager)serv.getSystemService(Context.LOCATION_SERVICE);
        mCriteria=new Criteria();
        mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        mCriteria.setAltitudeRequired(false);
        mCriteria.setBearingRequired(false);
        mCriteria.setCostAllowed(true);
        mCriteria.setSpeedRequired(true);
        mCriteria.setPowerRequirement(Criteria.POWER_LOW);
        // With enabledOnly set to true, this is null when no enabled provider fits, and
        // setupLocationUpdates then returns without requesting anything.
        mProvider=mLocMan.getBestProvider(mCriteria,true);
        // Updates start from the constructor when a provider is enabled, so no separate call is
        // needed.
        setupLocationUpdates(Constants.LOCATION_INT);

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
    @Override
    public void onProviderEnabled(String provider) {

    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    @Override
    public void onLocationChanged(Location location)
    {
        //Let service handle location Updates

        Log.d("LocationClient","location changed: "+location.toString());

        // Passing true regardless of the chosen provider always sends the service down its GPS
        // path, which uses the speed history.
        serv.receivedLocationUpdate(location,true);

        //currentLocation value sync write
        synchronized (this)
        {
            // Stored after the service call, so while receivedLocationUpdate runs, getLastLocation
            // here still returns the previous fix.
            currentLocation=location;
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
        Toast.makeText(serv, "Location setup", Toast.LENGTH_SHORT).show();
        synchronized (this)
        {
            if( null == mProvider )
            {
                Log.v("LocationClient","no enabled location provider!");
                return;
            }
            // The interval is the minimum time in milliseconds, and a minimum distance of 0 means
            // updates don't wait for movement.
            mLocMan.requestLocationUpdates(mProvider,interval,0,this);
            locationUpdateActive=true;
            Log.d("LocationClient", "Location Updates started");
        }
    }

    public void stopLocationUpdates()
    {
        // Only removes updates that were requested, so calling this twice does nothing the second
        // time.
        if(locationUpdateActive)
        {
            mLocMan.removeUpdates(this);
            Log.d("LocationClient","Stop Location Updates");
            locationUpdateActive=false;
        }
    }

    public boolean isLocUpdateActive()
    {
        return locationUpdateActive;
    }
}
