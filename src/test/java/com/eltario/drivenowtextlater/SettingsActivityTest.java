/*
 * Tests SettingsActivity across separate launches. They check what it writes to the PREFS
 * preferences when the screen is torn down, what a new instance reads back and shows, and that a
 * blank body never replaces a saved one. They also check that the ad banner depends on the static
 * premium_user flag as it stands when the screen is created.
 */
package com.eltario.drivenowtextlater;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	@Before
	public void setUp()
	{
		Host.newProcess();
	}

	@Test
	public void settingsAreSavedAndShownAgainAndABlankTextKeepsTheSavedOne()
	{
		ActivityController<SettingsActivity> controller=Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings=controller.get();
		// With nothing saved, the SMS field starts with the default body.
		assertEquals(settings.getString(R.string.sms_body),
				((EditText)settings.findViewById(R.id.etSMSBody)).getText().toString());
		((Spinner)settings.findViewById(R.id.sTimer)).setSelection(2);
		((EditText)settings.findViewById(R.id.etSMSBody)).setText("Driving, later");
		// By the end of this teardown both values are saved, and the next build reads them back.
		controller.pause().stop().destroy();

		controller=Robolectric.buildActivity(SettingsActivity.class).setup();
		settings=controller.get();
		// The spinner's position is restored, not just the text.
		assertEquals(2,((Spinner)settings.findViewById(R.id.sTimer)).getSelectedItemPosition());
		assertEquals("Driving, later",((EditText)settings.findViewById(R.id.etSMSBody)).getText().toString());
		((EditText)settings.findViewById(R.id.etSMSBody)).setText("");
		// Closing with a blank body must leave the saved one in place.
		controller.pause().stop().destroy();

		// The saved body is still the earlier one, not the blank text.
		assertEquals("Driving, later",settings.getSharedPreferences("PREFS",Context.MODE_PRIVATE).getString(Constants.PREF_SMS,null));
	}

	@Test
	public void theAdShowsOnlyForUsersWithoutSubscription()
	{
		SettingsActivity settings=Robolectric.buildActivity(SettingsActivity.class).setup().get();
		AdView ad=(AdView)settings.findViewById(R.id.adView);
		// Without a subscription the banner is visible and loadAd has run, which set its text to
		// Ad.
		assertEquals(View.VISIBLE,ad.getVisibility());
		assertEquals("Ad",ad.getText().toString());
		// premium_user is read when the activity is created, so a new activity is built after
		// setting it.
		PremiumUserActivity.premium_user=true;
		settings=Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// GONE hides the banner and also takes away its space.
		assertEquals(View.GONE,settings.findViewById(R.id.adView).getVisibility());
	}
}
