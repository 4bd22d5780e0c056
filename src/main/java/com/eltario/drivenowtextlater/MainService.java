package com.eltario.drivenowtextlater;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Background service that judges from successive location fixes whether the user is driving, and
 * while so silences the ringer and records the numbers of blocked SMS senders and callers.
 */
public class MainService extends Service
{
	MyLocationClient locationClient;  //helper class for location services
	boolean blockingStatus=false;  //true while incoming SMS and calls are blocked
	CountDownTimer timer;
	SimpleDateFormat dateFormat;
	AudioManager audio_mgr;
	//original ringer mode in the system settings when the service starts
	int ringerMode;
	static public boolean serviceRunning=false;
	boolean activityBound=false;
	int ringerVib;
	int settingVib;
	int speedHistoryPointer=0;
	boolean[] speedHistory;
	boolean bcastReceiversReg=false;

	SMSReceiver receiverBroadcast;
	PhoneListener phoneListener;

	//Array of blocked sms and phone numbers
	ArrayList<String> smsBlocked,phoneBlocked;
	TelephonyManager telephonyManager;

	SubscriptionCheckerBase subChecker;

	Handler mHandler;

	public MainService()
	{
		// The countdown and the tick interval are both MAX_WAITING, so only onFinish matters:
		// blocking turns off once MAX_WAITING passes with no new driving fix.
		timer=new CountDownTimer(Constants.MAX_WAITING,Constants.MAX_WAITING)
		{
			public void onFinish()
			{
				setBlockedMsges(false);
			}
			public void onTick(long millisUntilFinished) {
			}
		};

		dateFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.d("MainService", "service Started");
        serviceRunning=true;

        // Posts work to the main thread, as checkLicense does.
        mHandler=new Handler(Looper.getMainLooper());

		locationClient=new MyLocationClient(this);

        audio_mgr = (AudioManager) getBaseContext().getSystemService(
                Service.AUDIO_SERVICE);
        ringerMode=audio_mgr.getRingerMode();
        ringerVib=audio_mgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        settingVib=audio_mgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);

        //receives SMS while blocking
		receiverBroadcast=new SMSReceiver();
		//phone customlistener
		phoneListener=new PhoneListener(this);
		telephonyManager=(TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);


		//Array of blocked numbers
		//during blocking
		//Stored to be able to display this list to the Activity
		smsBlocked=new ArrayList<String>();
		phoneBlocked=new ArrayList<String>();

		subChecker=new SubscriptionCheckerBase(this, new LicenseCallBack() {
			@Override
			public void handleLicenseCheckRes(boolean result, String err) {
				PremiumUserActivity.premium_user=result;
			}
		});

		speedHistory=new boolean[3];
		//initialize array to false
		for(int i=0;i<speedHistory.length;i++)
			speedHistory[i]=false;

		writeToFile("App is running");
    }

    //the "Caller" extra tells who started the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

		if(intent!=null)
		{

			// A missing "Caller" extra defaults to 4, which matches no case, so the intent is
			// ignored. 1 starts location updates, 2 records a blocked SMS sender, 3 records a
			// blocked caller.
			int caller = intent.getIntExtra("Caller", 4);
			switch (caller) {
				case 1:
					if (!locationClient.isLocUpdateActive())
						locationClient.setupLocationUpdates(Constants.LOCATION_INT);
					break;
				case 2: {
					String senderNum = intent.getStringExtra("PhoneNum");
					// Duplicates are kept, so each blocked message adds one entry.
					smsBlocked.add(senderNum);
					sendBroadcastToAct();
					writeToFile("SMS blocked");
					break;
				}
				case 3: {
					String senderNum = intent.getStringExtra("PhoneNum");
					phoneBlocked.add(senderNum);
					sendBroadcastToAct();
					writeToFile("Phone call blocked");
					break;
				}

			} //sw
		} //if


        // With START_STICKY the system may restart the service with a null intent, which the null
        // check above handles.
        return START_STICKY;
    }

	private void registerBcastReceivers()
	{
		// The flag keeps register and unregister paired, since unregisterReceiver throws for a
		// receiver that isn't registered.
		if(!bcastReceiversReg)
		{
			//Register the broadcast receiver whenever blocking occurs
			registerReceiver(receiverBroadcast,
					new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
			//Register the phone listener when blocking occurs
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			bcastReceiversReg=true;
		}
	}
	private void unRegisterBcastReceivers()
	{
		if(bcastReceiversReg)
		{
			//unregister the broadcast receiver when blocking stops
			unregisterReceiver(receiverBroadcast);
			//stop listening to the phone state when blocking stops
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			bcastReceiversReg=false;
		}
	}

	public void receivedLocationUpdate(Location newLoc,boolean GPSEnabled)
	{
		// The saved reference moves forward only on the first fix or when isDriving accepts the
		// new one.
		Location oldLoc=locationClient.getLastLocation();
		
		if(oldLoc == null)
		{
			//first location: keep it as reference
			locationClient.saveLocationAsPrevious(newLoc);
		}
		
		else if(newLoc.getTime() > oldLoc.getTime())
		{
			// Only fixes newer than the reference get here, so timeDif is positive and the speed
			// division never uses zero or a negative time.
			boolean driving=isDriving(newLoc,oldLoc,GPSEnabled);
			// With GPS, the raw decision is replaced by a majority vote over the last three
			// results.
			if(GPSEnabled) //if GPS enabled use history of values
			{
				addToSpeedHistory(driving);
				driving=probablyDriving();
			}
			
			if(Constants.debug)
			{
				String str="Driving status "+driving;
		    	Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
			}

            // Every driving fix restarts the countdown, so blocking lasts until MAX_WAITING passes
            // with no driving fix.
            if( driving )
            {
                resetCountDownTimer();
                setBlockedMsges(true);
				checkLicense(); //do a license check
            }
		} //else if 
	} //function

	private void addToSpeedHistory(boolean driving)
	{
		// Ring buffer of the last speedHistory.length results, where the oldest entry is
		// overwritten.
		if(speedHistoryPointer >=speedHistory.length)
			speedHistoryPointer=0;
		speedHistory[speedHistoryPointer]=driving;
		speedHistoryPointer++;
	}
	private boolean probablyDriving()
	{
		boolean ret;
		int count=0;
		for(int i=0;i<speedHistory.length;i++)
			if(speedHistory[i]==true)
				count++;
		// With 3 entries the threshold is 1.5, so 2 of 3 must be true. The entries start false, so
		// at least two driving fixes are needed after start.
		if(count >= (speedHistory.length/2.0))
			ret=true;
		else
			ret=false;
		return ret;
	}
	

	
	private boolean isDriving(Location newLoc,Location oldLoc,boolean GPSEnabled)
	{
		boolean ret=false;  //return value telling if vehicle is moving
		
		// distanceTo is in meters and timeDif in ms, so speed is in km/h. For example, 500 m in
		// 30000 ms gives 0.5 / (30000 / 3600000) = 60 km/h.
		double dist=Math.abs(newLoc.distanceTo(oldLoc))/1000.0;
		//time difference in milliseconds
		double timeDif=newLoc.getTime()-oldLoc.getTime();
		double speed=dist/(timeDif/(1000.0*60.0*60.0));
		
		if(Constants.debug)
		{
			DecimalFormat df2 = new DecimalFormat( "###.##");
			Toast.makeText(this, "Dist: "+df2.format(dist*1000)+"\n"+
								" time dif: "+df2.format(timeDif)+"\n"+
								" Calc speed: "+df2.format(speed)+"\n"+
								" GPS Speed: "+df2.format((newLoc.getSpeed() * 3600.0f)/1000.0)+"\n"+
								" accuracy: "+newLoc.getAccuracy()+"\n"+
								" GPS "+GPSEnabled, Toast.LENGTH_LONG).show();
			
		}
		
		
		if(GPSEnabled) //GPS is enabled get better accuracy form android
		{
			// getSpeed is in m/s, and times 3.6 gives km/h, so 20 m/s becomes 72 km/h.
			if(newLoc.hasSpeed())  //get speed from phone sensors as better estimate of our approch 
				speed=newLoc.getSpeed() * 3600.0f/1000.0;  //convert speed to km/hour		
			
			locationClient.saveLocationAsPrevious(newLoc);
			// Speeds of 140 km/h or more count as not driving.
			ret=(speed >= Constants.SPEED) && (speed < 140.0);
		}
		
		else //we are using network provider
		{
			// Network fixes at least 10 s apart are always accepted as the new reference.
			if(timeDif >= (1000.0 /*milli*/ *  10.0/*sec*/)) //10 seconds setup probably old location
			{
				locationClient.saveLocationAsPrevious(newLoc);
				ret=(speed >= Constants.SPEED) && (speed < 140.0);
			}

			else if( (newLoc.getAccuracy() <= 20.0f) && (oldLoc.getAccuracy() <= 20.0f)  &&  //accuracy below 20 meters
				(newLoc.distanceTo(oldLoc) >= 10.0f /* meters*/) )  //distance above 10 meters
			{

				// Closer fixes are accepted only when both are within 20 m accuracy and at least
				// 10 m apart, so jitter inside the error radius isn't read as movement.
				locationClient.saveLocationAsPrevious(newLoc);
				ret=(speed >= Constants.SPEED) && (speed < 140.0);
			}

			else
			{
				//not sure about the location consider not vehicle

				//if new accuracy is better 
				//last condition not to follow locations that are not accurate
				if( newLoc.getAccuracy() < oldLoc.getAccuracy() && oldLoc.getAccuracy() <= 20)
					locationClient.saveLocationAsPrevious(newLoc);
				//else ignore update							
			}
		}
			
			
		//shows if people are walking or in a vehicle
		return ret;
	}

    private void resetCountDownTimer() {
        // Cancelling first makes a running countdown restart from the full duration.
        timer.cancel();
        timer.start();
    }

	public void setBlockedMsges(boolean blocking)
	{
        // Only changes of state act, so repeated driving fixes don't clear the lists or silence
        // the ringer again.
        if(blockingStatus != blocking)
        {
            this.blockingStatus=blocking;
            if(blocking)
            {
				if(Constants.debug)
                	Toast.makeText(this, "BLOCKING ON ", Toast.LENGTH_SHORT).show();
                // The lists are cleared when blocking starts, not when it ends, so they can still
                // be shown after blocking stops.
                smsBlocked.clear();
				phoneBlocked.clear();
				sendBroadcastToAct();

				registerBcastReceivers(); // register receivers

                audio_mgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				writeToFile("App is actively blocking");
            }
            else
            {
				if(Constants.debug)
                	Toast.makeText(this, "BLOCKING OFF ", Toast.LENGTH_SHORT).show();
				sendBroadcastToAct();
				unRegisterBcastReceivers();

                audio_mgr.setRingerMode(ringerMode);

				writeToFile("App is not actively blocking");
            }

        }

	}

	private void sendBroadcastToAct() {

		Intent intent=new Intent();
		// The broadcast carries no data; receivers read the lists through the bound service's
		// getters.
		intent.setAction("com.nassouh.textdrive.serv_info");
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		serviceRunning=false;
		locationClient.stopLocationUpdates();
		if(locationClient.locationClient != null)
			locationClient.locationClient.disconnect();
		// blocking ends with the service, so the ringer is restored and the countdown can't fire later
		timer.cancel();
		setBlockedMsges(false);
		// Unregistering is guarded, so stopping while not blocking does nothing here.
		unRegisterBcastReceivers();
		writeToFile("App is stopped");
	}

	private boolean isExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}
		return false;
	}

	private void writeToFile(String str)
	{
		if(isExternalStorageWritable())
		{
			try
			{
				FileWriter writer=new FileWriter(new File(getExternalFilesDir(null),"log.txt"),true);
				writer.write(dateFormat.format(new Date())+" "+str+"\n");
				writer.close();
			}
			catch(IOException e)
			{
				Log.e("MainService","log not written",e);
			}
		}
	}

	void checkLicense()
	{
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				subChecker.doCheck();
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {

		activityBound=true;
		return mBinder;
	}
	/**
	 * Binder for clients in the same process, and getService returns this instance directly.
	 */
	public class LocalBinder extends Binder
	{
		public MainService getService()
		{
			return MainService.this;
		}
	}
	IBinder mBinder=new LocalBinder();

	/**
	 * Returns the live list, so later changes by the service show up in it.
	 */
	public ArrayList<String> getSmsBlocked()
	{
		return smsBlocked;
	}
	public ArrayList<String> getPhoneBlocked()
	{
		return phoneBlocked;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		activityBound=false;
		return super.onUnbind(intent);

	}

	public boolean isBlocking()
	{
		return blockingStatus;
	}
} //class
