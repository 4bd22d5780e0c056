/*
 * Helpers that play the system's part in tests. Call newProcess first in each test, because
 * serviceRunning, premium_user and the store's answers are static and nothing else resets them.
 * launch drains the main looper so that posted work runs: the subscription answer, the service
 * start and the binding. Robolectric only records startService calls, so deliverStarts has to pass
 * them on by hand. Every helper idles the looper at the end, so callers can assert right after it
 * returns.
 */
package com.eltario.drivenowtextlater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays Android's part for the tests and the start example: launches the app as the launcher does,
 * hands MainService the intents started for it, and plays the device's GPS.
 */
final class Host
{
	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	// the app's static state, as a new process has it
	static void newProcess()
	{
		MainService.serviceRunning=false;
		PremiumUserActivity.premium_user=false;
		BillingStore.setSubscribed(false);
		BillingStore.setError(null);
		// Play services report success unless a test sets another status.
		GooglePlayServicesUtil.setStatus(ConnectionResult.SUCCESS);
	}

	// MainActivity launched, the store's answer arrived, and the service it binds created and started
	static ActivityController<MainActivity> launch()
	{
		Intent launcher=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app(),MainActivity.class.getName());
		// setup takes the activity through create, start and resume.
		ActivityController<MainActivity> controller=Robolectric.buildActivity(MainActivity.class,launcher).setup();
		// Runs the work posted to the main looper, such as the subscription check, and through it
		// the service start and binding.
		idle();
		// Null when no binding has completed by this point, and then there is nothing to deliver
		// to.
		if(controller.get().service!=null)
			deliverStarts(controller.get().service);
		return controller;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	// each intent started for the service goes to its onStartCommand, as Android does
	static void deliverStarts(MainService service)
	{
		Intent intent;
		// Start ids count up from 1 in the order the starts are delivered.
		int startId=0;
		// Idles first so that pending callbacks which start the service have already run.
		idle();
		while((intent=shadowOf(app()).getNextStartedService())!=null)
			if(MainService.class.getName().equals(intent.getComponent().getClassName()))
				service.onStartCommand(intent,0,++startId);
		// Idles again so that work posted by these starts runs before the caller asserts.
		idle();
	}

	// GPS fixes 333 m apart every 10 s, at 30 m/s: driving by the majority vote
	static void drive()
	{
		// 30 m/s is 108 km/h, which lies between SPEED (25) and 140. MainServiceTest shows that
		// blocking begins at the third of these fixes, so the fourth keeps it on.
		for(int i=0;i<4;i++)
			gpsFix(45.0+i*0.003,-73.0,i*10,30);
	}

	// a GPS fix at the given time and speed, delivered through Robolectric's LocationManager
	static void gpsFix(double latitude, double longitude, long seconds, float speed)
	{
		Location location=new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Both clocks are set from the given seconds, so the gap between fixes is the spacing
		// passed in and not the test's wall clock.
		location.setTime(seconds*1000);
		location.setElapsedRealtimeNanos(seconds*1000000000L);
		location.setSpeed(speed);
		location.setAccuracy(5);
		// The fix reaches the app through the listeners its location client registered with the
		// manager, and idle runs their callbacks.
		shadowOf((LocationManager)app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}
}
