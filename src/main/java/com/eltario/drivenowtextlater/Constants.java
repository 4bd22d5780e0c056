/*
 * Tuning values for detecting driving, plus the preference keys shared by the app's components;
 * 3*60*1000 gives 180000 ms, which is three minutes.
 */
package com.eltario.drivenowtextlater;

/**
 * Values shared by the service, the location clients and the settings screen.
 */
public class Constants
{
	// true shows Toasts of each fix and of the blocking state
	public static final boolean debug=false;
	// ms with no driving fix before blocking ends
	public static final long MAX_WAITING=3*60*1000;
	// ms between location updates
	public static final int LOCATION_INT=10*1000;
	// km/h from which a fix counts as driving
	public static final double SPEED=25.0;
	// extra holding the Play services error code of the google_err broadcast
	public static final String GOOGLE_ERROR="GoogleError";
	// keys in the PREFS preferences
	public static final String PREF_TIMER="Timer";
	/**
	 * Holds the body that SMSReceiver sends back; while it is unset, R.string.sms_body is sent
	 * instead.
	 */
	public static final String PREF_SMS="SMSBody";
}
