/*
 * Tests of MainService, each starting it the way the screen does, with Caller 1. Fixes arrive
 * either through Robolectric's LocationManager, by way of Host, or straight into
 * receivedLocationUpdate, where true marks a GPS fix. The tests then check isBlocking, the ringer,
 * whether the SMS receiver is registered, and the blocked lists. Blocking follows a vote over
 * recent fixes: two driving GPS fixes are not enough and three are. GPS fixes count by their own
 * speed, which must lie between SPEED and 140 km/h. Network fixes count by distance over time, and
 * need good accuracy when they are less than 10 s apart.
 */
package com.eltario.drivenowtextlater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest
{
	// an SMS-DELIVER PDU from +15551234567 saying "Hi"
	private static final String PDU="00040B915155214365F7000062215100000000"+"02C834";

	/**
	 * Used to set the ringer mode and to read it back after blocking changes it.
	 */
	private AudioManager audio;
	/**
	 * Kept so that a test can destroy the service, which writes the stop line to the log.
	 */
	private ServiceController<MainService> controller;
	private MainService service;

	@Before
	public void setUp()
	{
		Host.newProcess();
		audio=(AudioManager)Host.app().getSystemService(Context.AUDIO_SERVICE);
		// A mode other than silent and normal, so the test can see that blocking saves it and
		// later restores it.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	}

	// the service as MainActivity starts it, with Caller=1
	private void start()
	{
		Intent intent=new Intent(Host.app(),MainService.class).putExtra("Caller",1);
		// create runs onCreate, and startCommand(0,1) runs one onStartCommand with start id 1, as
		// startService would.
		controller=Robolectric.buildService(MainService.class,intent).create().startCommand(0,1);
		service=controller.get();
		Host.idle();
	}

	private boolean smsReceiverRegistered()
	{
		// Any receiver that matches the SMS action; while blocking, that is SMSReceiver.
		return !shadowOf(Host.app()).getReceiversForIntent(
				new Intent("android.provider.Telephony.SMS_RECEIVED")).isEmpty();
	}

	@Test
	public void drivingFixesThroughTheFusedClientTurnBlockingOn()
	{
		start();
		// Fixes 333 m and 10 s apart at 30 m/s (108 km/h), each one a driving vote.
		Host.gpsFix(45.0,-73.0,0,30);
		Host.gpsFix(45.003,-73.0,10,30);
		assertFalse("one vote of three is not a majority",service.isBlocking());
		Host.gpsFix(45.006,-73.0,20,30);
		assertTrue(service.isBlocking());
	}

	@Test
	public void blockingOnClearsListsSilencesAndRegisters()
	{
		start();
		// Leftover entries from an earlier blocking period, which starting to block must clear.
		service.smsBlocked.add("old");
		service.phoneBlocked.add("old");
		Host.drive();
		assertTrue(service.getSmsBlocked().isEmpty());
		assertTrue(service.getPhoneBlocked().isEmpty());
		// Silent while blocking; the earlier vibrate mode is kept so it can be restored.
		assertEquals(AudioManager.RINGER_MODE_SILENT,audio.getRingerMode());
		assertTrue(smsReceiverRegistered());
		// The first broadcast tells the screen that the state has changed.
		assertEquals("com.nassouh.textdrive.serv_info",
				shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void blockingEndsAfterMaxWaitingAndRestoresTheSavedRinger()
	{
		start();
		Host.drive();
		// The last driving fix leaves 1 s on the MAX_WAITING timer (180000 - 1000 ms have passed),
		// so blocking still holds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.MAX_WAITING-1000));
		assertTrue("a driving fix holds blocking for MAX_WAITING",service.isBlocking());
		// The 2 s that follow pass the timer's end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse(service.isBlocking());
		// Goes back to the vibrate mode saved when blocking began, not to normal.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE,audio.getRingerMode());
		// SMSReceiver is unregistered once blocking ends.
		assertFalse(smsReceiverRegistered());
	}

	@Test
	public void blockedSmsIsRecordedAndAnsweredWithTheSavedBody()
	{
		start();
		Host.drive();
		// The pdus and format extras that getMessagesFromIntent reads; 3gpp is the GSM PDU format.
		Intent sms=new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus",new Object[] {hex(PDU)}).putExtra("format","3gpp");
		Host.app().sendBroadcast(sms);
		// Robolectric only records the start that SMSReceiver makes, so deliverStarts passes it on
		// to the service.
		Host.deliverStarts(service);
		assertEquals(Arrays.asList("+15551234567"),service.getSmsBlocked());
		ShadowSmsManager sent=shadowOf(android.telephony.SmsManager.getDefault());
		assertEquals("+15551234567",sent.getLastSentTextMessageParams().getDestinationAddress());
		// With nothing saved, the reply is the default R.string.sms_body.
		assertEquals(Host.app().getString(R.string.sms_body),sent.getLastSentTextMessageParams().getText());

		// commit writes synchronously, so the next broadcast reads the new body.
		Host.app().getSharedPreferences("PREFS",Context.MODE_PRIVATE).edit().putString(Constants.PREF_SMS,"Driving").commit();
		Host.app().sendBroadcast(sms);
		Host.deliverStarts(service);
		assertEquals("each message adds its sender",2,service.getSmsBlocked().size());
		assertEquals("Driving",sent.getLastSentTextMessageParams().getText());
	}

	@Test
	public void ringingCallIsRecordedWhileBlocking()
	{
		start();
		TelephonyManager telephony=(TelephonyManager)Host.app().getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing before blocking: no PhoneListener is registered yet, so no start reaches the
		// service.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING,"5550100");
		Host.deliverStarts(service);
		assertTrue("no listener before blocking",service.getPhoneBlocked().isEmpty());
		// Returns to idle before blocking starts, so the ring below is a new ringing state for the
		// listener to report.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Host.drive();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING,"5550100");
		Host.deliverStarts(service);
		// The number reaches the list through PhoneListener's start with Caller 3.
		assertEquals(Arrays.asList("5550100"),service.getPhoneBlocked());
	}

	@Test
	public void licenceCheckSetsThePremiumFlag()
	{
		start();
		BillingStore.setSubscribed(true);
		// Idling after each check lets any posted answer arrive before the flag is read.
		service.checkLicense();
		Host.idle();
		assertTrue(PremiumUserActivity.premium_user);
		BillingStore.setError("store down");
		// A store failure counts as no subscription and clears the flag set above.
		service.checkLicense();
		Host.idle();
		assertFalse(PremiumUserActivity.premium_user);
	}

	@Test
	public void eventsAreLoggedOnlyToWritableExternalStorage() throws Exception
	{
		// log.txt in the app's external files folder.
		File log=new File(Host.app().getExternalFilesDir(null),"log.txt");
		start();
		// The service started, but no line was written while external storage was not mounted.
		assertFalse(log.exists());
		controller.destroy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		// Destroying writes the stop line; the first run wrote nothing, so the file holds exactly
		// this run's two lines.
		controller.destroy();
		List<String> lines=Files.readAllLines(log.toPath());
		assertEquals(2,lines.size());
		// Each line is a yyyy/MM/dd HH:mm:ss timestamp followed by the event.
		assertTrue(lines.get(0),lines.get(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d App is running"));
		assertTrue(lines.get(1),lines.get(1).endsWith(" App is stopped"));
	}

	@Test
	public void secondClientForwardsFixesOfTheBestProviderAsGps()
	{
		// Play services are reported missing, and the test drives MyLocationClient2 directly on
		// the platform LocationManager.
		GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);
		LocationManager manager=(LocationManager)Host.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER,false);
		shadowOf(manager).setLocationEnabled(false);
		start();
		// With GPS disabled and location off, the client has no provider to ask and reports no
		// active updates.
		assertFalse("location off: no provider to ask",new MyLocationClient2(service).isLocUpdateActive());
		shadowOf(manager).setLocationEnabled(true);
		// A second client, built with location on, registers for updates and reports to the same
		// service.
		new MyLocationClient2(service);
		for(int i=0;i<3;i++)
		{
			// no distance covered: only the GPS branch takes the fix's own speed
			Location fix=new Location(LocationManager.NETWORK_PROVIDER);
			// Network fixes 10 s apart on both clocks, each at 30 m/s.
			fix.setTime(i*10000);
			fix.setElapsedRealtimeNanos(i*10000000000L);
			fix.setSpeed(30);
			// The client passes each fix on as a GPS fix, so its own speed decides, and three such
			// votes turn blocking on.
			shadowOf(manager).simulateLocation(fix);
			Host.idle();
		}
		assertTrue(service.isBlocking());
	}

	@Test
	public void updatesAreRequestedAgainWhenTheSuspendedConnectionComesBack()
	{
		start();
		// Updates stop on suspension, so the next onConnected has to request them again; the test
		// passes a null hint.
		service.locationClient.onConnectionSuspended(1);
		service.locationClient.onConnected(null);
		assertTrue(service.locationClient.isLocUpdateActive());
	}

	@Test
	public void startsWithoutAKnownCallerAreIgnored()
	{
		start();
		// A null intent, which Android can pass to onStartCommand, and a PhoneNum with no Caller
		// both change nothing.
		service.onStartCommand(null,0,2);
		service.onStartCommand(new Intent().putExtra("PhoneNum","5550100"),0,3);
		assertTrue(service.getSmsBlocked().isEmpty());
		assertTrue(service.getPhoneBlocked().isEmpty());
	}

	private static Location fix(long millis, double latitude, float accuracy)
	{
		// Network fixes with no speed set, so only time, latitude and accuracy count.
		Location location=new Location(LocationManager.NETWORK_PROVIDER);
		location.setTime(millis);
		location.setLatitude(latitude);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void gpsSpeedMustBeBetweenSpeedAnd140()
	{
		start();
		for(int i=0;i<3;i++)
		{
			Location tooFast=fix(i*10000,45.0,5);
			tooFast.setSpeed(40); // 144 km/h
			// true marks the fix as GPS, whose reported speed is judged directly.
			service.receivedLocationUpdate(tooFast,true);
		}
		assertFalse(service.isBlocking());
		Location slow=fix(30000,45.0,5);
		// 18 km/h is below SPEED, which is 25 km/h, so the fix is no driving vote.
		slow.setSpeed(5); // 18 km/h
		service.receivedLocationUpdate(slow,true);
		assertFalse(service.isBlocking());
	}

	@Test
	public void networkFixesCloserThan10sNeedAccuracyAndDistance()
	{
		start();
		// The first fix becomes the reference for the fixes after it.
		service.receivedLocationUpdate(fix(0,45.0,15),false);
		// 5 s later, 55 m on: 40 km/h, but 30 m accuracy is not trusted
		service.receivedLocationUpdate(fix(5000,45.0005,30),false);
		assertFalse(service.isBlocking());
		// The untrusted fix did not replace the reference, which is still the one at time 0.
		assertEquals(0,service.locationClient.getLastLocation().getTime());
		// a more accurate fix becomes the reference though it is not driving
		service.receivedLocationUpdate(fix(6000,45.0,10),false);
		assertEquals(6000,service.locationClient.getLastLocation().getTime());
		// 5 s later, 55 m on within 20 m accuracy: driving
		service.receivedLocationUpdate(fix(11000,45.0005,10),false);
		assertTrue(service.isBlocking());
	}

	@Test
	public void networkFixes10sApartAreJudgedOnDistanceAlone()
	{
		start();
		// 500 m accuracy is not checked here, because the fixes are 10 s apart and only distance
		// over time decides.
		service.receivedLocationUpdate(fix(0,45.0,500),false);
		service.receivedLocationUpdate(fix(10000,45.001,500),false); // 111 m in 10 s: 40 km/h
		assertTrue(service.isBlocking());
	}

	private static byte[] hex(String s)
	{
		// Two hex digits make each byte, so "ab12" gives 0xAB and 0x12; an odd last digit is
		// dropped because length/2 rounds down.
		byte[] bytes=new byte[s.length()/2];
		for(int i=0;i<bytes.length;i++)
			bytes[i]=(byte)Integer.parseInt(s.substring(2*i,2*i+2),16);
		return bytes;
	}
}
