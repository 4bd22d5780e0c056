/*
 * Launches the app through Host and prints what the screen shows. If the fixes system property
 * names a file, each line that is not blank is split into four comma-separated values and passed
 * to Host.gpsFix. The screen is then printed again along with the ringer mode, so a recorded drive
 * can be watched turning blocking on.
 */
package com.eltario.drivenowtextlater;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's start example, no test: launches the app in Robolectric, prints its screen and,
 * given -Dfixes=FILE (latitude,longitude,seconds,speed in m/s a line), plays those GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Before
	public void setUp()
	{
		Host.newProcess();
	}

	@Test
	public void start() throws Exception
	{
		MainActivity activity=Host.launch().get();
		print(activity);
		String fixes=System.getProperty("fixes");
		// Without the property, the run ends after the first print.
		if(fixes==null || fixes.isEmpty())
			return;
		for(String line : Files.readAllLines(Paths.get(fixes)))
		{
			if(line.trim().isEmpty())
				continue;
			// Nothing checks the field count: a line with fewer than four fields throws
			// ArrayIndexOutOfBoundsException, and a malformed number throws NumberFormatException,
			// which ends the run.
			String[] f=line.split(",");
			// The seconds set both clocks of the fix, so the differences between the lines'
			// seconds are the intervals the service sees.
			Host.gpsFix(Double.parseDouble(f[0].trim()),Double.parseDouble(f[1].trim()),
					Long.parseLong(f[2].trim()),Float.parseFloat(f[3].trim()));
		}
		print(activity);
		int mode=((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		// Any mode other than silent or vibrate prints as normal.
		System.out.println("Ringer: "+(mode==AudioManager.RINGER_MODE_SILENT ? "silent" :
				mode==AudioManager.RINGER_MODE_VIBRATE ? "vibrate" : "normal"));
	}

	private static void print(MainActivity activity)
	{
		System.out.println("== "+activity.getTitle());
		// A ToggleButton's text is its on or off label, so this shows the power state.
		System.out.println("Power: "+((TextView)activity.findViewById(R.id.tbPower)).getText());
		System.out.println("SMS blocked: "+((TextView)activity.findViewById(R.id.tvMsgsBlocked)).getText());
		System.out.println("Calls blocked: "+((TextView)activity.findViewById(R.id.tvPhoneBlocked)).getText());
		AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing is printed, so a dismissed buy dialog is skipped.
		if(dialog!=null && dialog.isShowing())
			System.out.println("Dialog: "+org.robolectric.Shadows.shadowOf(dialog).getMessage());
		System.out.println("Service running: "+MainService.serviceRunning);
	}
}
