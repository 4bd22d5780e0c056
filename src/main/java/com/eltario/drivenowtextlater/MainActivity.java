/*
 * Runs the blocking service from the screen: the power toggle starts and binds MainService, or
 * unbinds and stops it. The title and the blocked lists are read straight from the bound service
 * object. Redraws come from the connection callback and from the service's serv_info broadcast,
 * while google_err raises an alert instead. processContinue is the hook that starts the service at
 * launch, once the subscription check has answered.
 */
package com.eltario.drivenowtextlater;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * The launcher screen: starts and binds MainService, and shows the numbers it blocked.
 */
public class MainActivity extends PremiumUserActivity
{
	ToggleButton tbPower;
	TextView tvMsgsBlocked,tvPhoneBlocked;
	MainService service;
	boolean bound=false;

	/**
	 * Draws the lists as soon as the service can be reached, without waiting for a broadcast.
	 */
	private ServiceConnection connection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service=((MainService.LocalBinder)binder).getService();
			showBlocked();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Setting this to null makes showBlocked skip drawing while the service is gone.
			service=null;
		}
	};

	private BroadcastReceiver receiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only two actions, so anything other than google_err is serv_info,
			// meaning the service's state changed.
			if("com.nassouh.textdrive.google_err".equals(intent.getAction()))
				alert("Google Play services are not available, error "+
						intent.getIntExtra(Constants.GOOGLE_ERROR,0),false);
			else
				showBlocked();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tbPower=(ToggleButton)findViewById(R.id.tbPower);
		tvMsgsBlocked=(TextView)findViewById(R.id.tvMsgsBlocked);
		tvPhoneBlocked=(TextView)findViewById(R.id.tvPhoneBlocked);
		// Follows the static flag, so a service still running from before shows as on.
		tbPower.setChecked(MainService.serviceRunning);
		tbPower.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked already holds the new state by the time the click listener runs.
				if(tbPower.isChecked())
					startMainService();
				else
					stopMainService();
			}
		});
		IntentFilter filter=new IntentFilter("com.nassouh.textdrive.serv_info");
		filter.addAction("com.nassouh.textdrive.google_err");
		// Stays registered for the activity's whole life and is released in onDestroy.
		registerReceiver(receiver,filter);
	}

	@Override
	public void processContinue()
	{
		startMainService();
	}

	private void startMainService()
	{
		Intent intent=new Intent(this,MainService.class);
		// Caller 1 marks a start from this screen; SMSReceiver sends 2 and PhoneListener sends 3.
		intent.putExtra("Caller",1);
		// The service is started as well as bound, so it keeps running after this activity unbinds
		// in onDestroy.
		startService(intent);
		// Records whether the binding was accepted, so unbind never releases a connection that was
		// never made.
		bound=bindService(intent,connection,BIND_AUTO_CREATE);
		// Checks the toggle on the launch path, where no click has set it.
		tbPower.setChecked(true);
	}

	private void stopMainService()
	{
		// Unbinds first, because a service that is still bound stays alive after stopService.
		unbind();
		stopService(new Intent(this,MainService.class));
	}

	private void unbind()
	{
		if(bound)
			unbindService(connection);
		bound=false;
		service=null;
	}

	private void showBlocked()
	{
		// service is null before binding completes and after unbinding, so broadcasts that arrive
		// then change nothing.
		if(service==null)
			return;
		setTitle(service.isBlocking() ? "Blocking" : getString(R.string.app_name));
		// One number per line, with one entry for each blocked message or call, so a sender can
		// appear more than once.
		tvMsgsBlocked.setText(TextUtils.join("\n",service.getSmsBlocked()));
		tvPhoneBlocked.setText(TextUtils.join("\n",service.getPhoneBlocked()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main,menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId()==R.id.settings_menu_item)
		{
			startActivity(new Intent(this,SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(receiver);
		unbind();
		super.onDestroy();
	}
}
