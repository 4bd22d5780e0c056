/*
 * Turns each ringing call into a start of MainService that carries Caller 3 and the number, so the
 * service records calls through onStartCommand rather than through a direct call.
 */
package com.eltario.drivenowtextlater;

import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Listened to by MainService while blocking: tells the service the number of each ringing call.
 */
public class PhoneListener extends PhoneStateListener
{
	MainService serv;

	public PhoneListener(MainService serv)
	{
		this.serv=serv;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		// Only the ringing state counts; changes to off-hook or idle are ignored.
		if(state==TelephonyManager.CALL_STATE_RINGING)
		{
			Intent intent=new Intent(serv,MainService.class);
			intent.putExtra("Caller",3);
			intent.putExtra("PhoneNum",incomingNumber);
			serv.startService(intent);
		}
	}
}
