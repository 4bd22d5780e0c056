/*
 * Reads the reply body once per broadcast. Then, for every message in the broadcast, it records
 * the sender through a service start and sends the reply, so a multi-part message from one sender
 * adds several entries and sends several replies.
 */
package com.eltario.drivenowtextlater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

/**
 * Registered by MainService while blocking: tells the service each SMS sender and replies to the
 * sender with the saved SMS body.
 */
public class SMSReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Uses the saved text, or R.string.sms_body when nothing has been saved.
		String body=context.getSharedPreferences("PREFS",Context.MODE_PRIVATE)
				.getString(Constants.PREF_SMS,context.getString(R.string.sms_body));
		for(SmsMessage msg : Telephony.Sms.Intents.getMessagesFromIntent(intent))
		{
			String senderNum=msg.getOriginatingAddress();
			Intent service=new Intent(context,MainService.class);
			service.putExtra("Caller",2);
			service.putExtra("PhoneNum",senderNum);
			context.startService(service);
			// Sent with no sent or delivery intents, so the outcome of the send is never reported
			// back.
			SmsManager.getDefault().sendTextMessage(senderNum,null,body,null,null);
		}
	}
}
