/*
 * Settings screen where the user picks a timer option from a spinner and edits an SMS body, both
 * stored in the private "PREFS" shared preferences under Constants keys. onCreate loads the layout
 * and the preferences before initialize copies the saved values into the views, and onDestroy
 * writes the view values back. A banner ad is requested, then hidden for premium users.
 */
package com.eltario.drivenowtextlater;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingsActivity extends Activity {
	private SharedPreferences settingsPrefs;
	
	private Spinner sTimer;
	private EditText etTextMsg;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setTitle("Settings");
	    setContentView(R.layout.settings_activity);
	    settingsPrefs = getSharedPreferences("PREFS" , MODE_PRIVATE);
	    initialize();
	    loadAdd();
	}
	
	private void initialize() {
		sTimer = (Spinner) findViewById(R.id.sTimer);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.timer_arr, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sTimer.setAdapter(adapter);
		// The stored value is the spinner position, not the item text, so reordering timer_arr
		// changes what a saved index selects; with nothing saved, 0 picks the first entry.
		int timerIndx=settingsPrefs.getInt(Constants.PREF_TIMER, 0);
		sTimer.setSelection(timerIndx);
		etTextMsg=(EditText)findViewById(R.id.etSMSBody);
		String body=settingsPrefs.getString(Constants.PREF_SMS, null);
		if(body!=null && body.length()!=0){
			etTextMsg.setText(body);
		}
	}
	
	@Override
	protected void onDestroy() {
		SharedPreferences.Editor editor=settingsPrefs.edit();
		// An empty field keeps the previously stored message rather than clearing it.
		if(etTextMsg.getText().toString().length()>0){
			editor.putString(Constants.PREF_SMS, etTextMsg.getText().toString());
		}
		editor.putInt(Constants.PREF_TIMER, sTimer.getSelectedItemPosition());
		// commit writes synchronously, so the values are saved before the activity is torn down.
		editor.commit();
		super.onDestroy();
	}
	
	private void loadAdd(){		
		AdView adView = (AdView)findViewById(R.id.adView);    
		AdRequest.Builder adRequestBuild=new AdRequest.Builder();
		if(Constants.debug){		
			adRequestBuild.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			adRequestBuild.addTestDevice("AB37216B9EA48C28336D3498E9784513");
		}
		AdRequest adRequest =adRequestBuild.build();
		adView.loadAd(adRequest);
		// The ad is still requested; premium users only have the view hidden.
		if(PremiumUserActivity.premium_user){
			adView.setVisibility(View.GONE);
		}
	}
}
