// Stand-in for Google Play services' GoogleApiClient: no Play services app is here to connect to,
// so connect() succeeds at once and tells the callbacks on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(android.os.Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final GoogleApiClient client;

		public Builder(Context context)
		{
			client=new GoogleApiClient(context);
		}

		/**
		 * The API is ignored here; the real builder registers it for the client.
		 */
		public Builder addApi(Object api)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			// Only the last callbacks set are kept; the real builder keeps every one added.
			client.callbacks=callbacks;
			return this;
		}

		// the stand-in's connection never fails, so the listener is never told
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return client;
		}
	}

	private final Context context;
	private ConnectionCallbacks callbacks;
	private boolean connected=false;
	private final Handler handler=new Handler(Looper.getMainLooper());

	private GoogleApiClient(Context context)
	{
		this.context=context;
	}

	public Context getContext()
	{
		return context;
	}

	public void connect()
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				connected=true;
				if(callbacks!=null)
					callbacks.onConnected(null);
			}
		});
	}

	// a connection still pending is dropped too
	public void disconnect()
	{
		handler.removeCallbacksAndMessages(null);
		connected=false;
	}

	public boolean isConnected()
	{
		return connected;
	}
}
