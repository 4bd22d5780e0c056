/*
 * Tests of the screen, launched through Host as the launcher would launch it. Each test checks
 * what a user sees against the service and the store: the toggle, the title and the lists, the
 * alerts, the settings menu and the subscription dialog. newProcess sets the store to not
 * subscribed, so unless a test changes that, a launch ends with the buy_pro dialog and a running
 * service.
 */
package com.eltario.drivenowtextlater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.vending.billing.BillingStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Before
	public void setUp()
	{
		// Each test starts from fresh static state; otherwise one test's subscription or running
		// flag would change the next test.
		Host.newProcess();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the message of the most recent alert dialog shown in this test.
	 */
	private static String dialogMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void launchStartsAndBindsTheServiceAfterTheStoreAnswers()
	{
		MainActivity activity=Host.launch().get();
		assertTrue(MainService.serviceRunning);
		assertTrue(((ToggleButton)activity.findViewById(R.id.tbPower)).isChecked());
		// The service has asked for location updates by the time launch returns.
		assertTrue(activity.service.locationClient.isLocUpdateActive());
		assertFalse(PremiumUserActivity.premium_user);
		// Without a subscription, the launch ends with the buy_pro dialog.
		assertEquals(activity.getString(R.string.buy_pro),dialogMessage());
	}

	@Test
	public void powerToggleStopsAndRestartsTheService()
	{
		MainActivity activity=Host.launch().get();
		LocationManager manager=(LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		ToggleButton power=(ToggleButton)activity.findViewById(R.id.tbPower);
		// The click turns the toggle off, so the listener unbinds and stops the service.
		power.performClick();
		Host.idle();
		assertFalse(MainService.serviceRunning);
		// No listener is left with the location manager, so location updates ended along with the
		// service.
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		power.performClick();
		Host.idle();
		assertTrue(MainService.serviceRunning);
		// Turning the toggle back on binds again, and idle lets the connection callback set
		// service.
		assertNotNull(activity.service);
	}

	@Test
	public void blockedNumbersShowOnScreen()
	{
		MainActivity activity=Host.launch().get();
		MainService service=activity.service;
		Host.drive();
		// Direct calls stand in for the starts that SMSReceiver (Caller 2) and PhoneListener
		// (Caller 3) would make.
		service.onStartCommand(new Intent().putExtra("Caller",2).putExtra("PhoneNum","5550101"),0,5);
		service.onStartCommand(new Intent().putExtra("Caller",3).putExtra("PhoneNum","5550102"),0,6);
		// Idle delivers the service's broadcasts, whose receiver redraws the title and the lists.
		Host.idle();
		// While the service blocks, the title changes from the app's name to Blocking.
		assertEquals("Blocking",activity.getTitle().toString());
		assertEquals("5550101",text(activity,R.id.tvMsgsBlocked));
		assertEquals("5550102",text(activity,R.id.tvPhoneBlocked));
	}

	@Test
	public void missingPlayServicesShowsAnAlert()
	{
		// Set before launch, so the launched service reports the failure through the google_err
		// broadcast.
		GooglePlayServicesUtil.setStatus(ConnectionResult.SERVICE_MISSING);
		Host.launch();
		// The alert ends with the code from the broadcast's extra; here that is "error 1".
		assertTrue(dialogMessage(),dialogMessage().endsWith("error "+ConnectionResult.SERVICE_MISSING));
	}

	@Test
	public void settingsMenuItemOpensSettings()
	{
		MainActivity activity=Host.launch().get();
		// RoboMenu takes the place of the options menu the framework would create.
		RoboMenu menu=new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// true means the activity handled the item itself instead of passing it to super.
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.settings_menu_item)));
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void paidSubscriptionMakesAPremiumUserWithoutDialog()
	{
		BillingStore.setSubscribed(true);
		MainActivity activity=Host.launch().get();
		// A held subscription sets premium_user and shows no buy dialog, and the service still
		// starts.
		assertTrue(PremiumUserActivity.premium_user);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(MainService.serviceRunning);
		// Checking again after the store drops the subscription clears the flag, so the latest
		// answer wins over an earlier one.
		BillingStore.setSubscribed(false);
		activity.checkForProLicense();
		assertFalse(PremiumUserActivity.premium_user);
	}

	@Test
	public void storeErrorIsShownAndTheAppStillRuns()
	{
		// When the store fails, its message is shown in place of the buy dialog and the service
		// starts anyway.
		BillingStore.setError("Store unavailable");
		Host.launch();
		assertEquals("Store unavailable",dialogMessage());
		assertTrue(MainService.serviceRunning);
	}

	@Test
	public void upgradeStartsThePurchaseAndItsResultIsCheckedAgain()
	{
		ActivityController<MainActivity> controller=Host.launch();
		MainActivity activity=controller.get();
		AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's positive button starts the store's purchase screen for a result.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		ShadowActivity.IntentForResult purchase=shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BillingStore.purchaseIntent().getAction(),purchase.intent.getAction());

		BillingStore.setSubscribed(true);
		// Answers that request with RESULT_OK, and the subscription is then checked again and
		// found held.
		shadowOf(activity).receiveResult(new Intent(purchase.intent),Activity.RESULT_OK,null);
		assertTrue(PremiumUserActivity.premium_user);
		// It is the same dialog object, so the second check opened no new dialog.
		assertSame(dialog,ShadowAlertDialog.getLatestAlertDialog());
	}
}
