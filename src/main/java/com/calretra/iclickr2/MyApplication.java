/*
 * Application class that installs multidex support and binds the Bonjour discovery service for the
 * life of the process. Before binding, it sets the static service type on BonjourDiscoverService.
 * The connection callbacks publish the bound instance in mBonjourDiscoverService. That field stays
 * null until the binding connects and becomes null again after a disconnect. onTerminate unbinds.
 */
package com.calretra.iclickr2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.calretra.CalretraLib.Services.BonjourDiscoverService;

public class MyApplication extends MultiDexApplication
{
	// Define the bonjour service
	public BonjourDiscoverService mBonjourDiscoverService = null;
	// Bonjour bind flag
	private boolean mBonjourDiscoverServiceIsBound = false;

	// Bonjour service connection
	private ServiceConnection mBonjourServiceConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// The cast only holds because the service hands back its LocalBinder from inside this
			// process. Any other binder type would throw ClassCastException here.
			mBonjourDiscoverService = ((BonjourDiscoverService.LocalBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			mBonjourDiscoverService = null;
		}
	};

	// Bind bonjour discover service
	private void doBindBonjourDiscoverService() 
	{
		Intent intent = new Intent(this, BonjourDiscoverService.class);

		// bind this service
		bindService(intent, mBonjourServiceConnection, Context.BIND_AUTO_CREATE);
		// Marks the binding so that the unbind below only runs after a bind attempt.
		mBonjourDiscoverServiceIsBound = true;

	}

	// Unbind bonjour discover service
	private void doUnbindBonjourDiscoveryService() 
	{
		if (mBonjourDiscoverServiceIsBound) 
		{
			unbindService(mBonjourServiceConnection);
			mBonjourDiscoverServiceIsBound = false;
		}
	}


	@Override
	public void onCreate() {
		super.onCreate() ;

		try
		{

			// Set bonjour service type of IClickr
			BonjourDiscoverService.mBonjourServiceType = "_iclickr._tcp";
			// Bind bonjour discover service
			doBindBonjourDiscoverService();
		} 
		catch(Exception e)
		{
			Log.d("doBindBonjourDiscoverService", e.toString());
		}

	}

	@Override
	public void onTerminate() 
	{
		try
		{
			doUnbindBonjourDiscoveryService();
		}
		catch(Exception e)
		{
			Log.d("doUnbindBonjourDiscoveryService", e.toString());
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so secondary dex files are loaded before any
		// class in them is needed.
		MultiDex.install(this);
	}
}
