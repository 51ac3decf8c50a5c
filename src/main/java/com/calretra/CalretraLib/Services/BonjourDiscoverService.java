/*
 * Keeps a live list of devices on the local network that advertise the "_camsource._tcp" DNS-SD
 * service. onCreate takes a Wi-Fi multicast lock, builds the resolve and discovery listeners, and
 * starts discovery. Each found service is resolved to a host and port and stored in the static
 * mBonjourConnectInfoList, and services reported lost are removed by name. onDestroy stops
 * discovery and releases the lock. Clients bind through LocalBinder to reach the running instance,
 * while the list and the service type are public statics that other code reads directly.
 */
package com.calretra.CalretraLib.Services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BonjourDiscoverService extends Service {

    private NotificationManager mNM;

    /**
     * onBind returns this binder, and getService gives clients in the same process direct access
     * to the running service object.
     */
    public class LocalBinder extends Binder {
        public BonjourDiscoverService getService() {
            return BonjourDiscoverService.this;
        }
    }
    
    /**
     * Wi-Fi on Android filters incoming multicast packets unless a multicast lock is held, and
     * DNS-SD discovery needs those packets, so the lock is held from onCreate until onDestroy.
     */
    @SuppressWarnings("deprecation")
	private WifiManager.MulticastLock mWiFiLock; 
    
    /* variables for NsdManager */
    public static String mBonjourServiceType = "_camsource._tcp";
    private NsdManager nsdManager = null;
    private NsdManager.DiscoveryListener mDiscoveryListener = null;
    private NsdManager.ResolveListener mResolveListener = null;
    
    /**
     * Entries made by the resolve listener use the NsdServiceInfo constructor and so leave
     * mUniqueId null; the id constructor instead leaves mNsdServiceInfo null.
     */
    public class BonjourServiceInfo
    {
    	public NsdServiceInfo mNsdServiceInfo;
    	public String mName;
    	public String mAddress;
    	public int mPort;
    	public String mUniqueId;
    	
    	public BonjourServiceInfo(String theUniqueId, String theName, String theAddress, int thePort) {
    		mUniqueId = theUniqueId;
    		mName = theName;
    		mAddress = theAddress;
    		mPort = thePort;
    	}
    	
    	public BonjourServiceInfo(NsdServiceInfo theNsdServiceInfo, String theName, String theAddress, int thePort) {
    		mNsdServiceInfo = theNsdServiceInfo;
    		mName = theName;
    		mAddress = theAddress;
    		mPort = thePort;
    	}
    };
    
    /**
     * Rebuilt in each onCreate and filled only from the resolve callback, with one entry per
     * service name because a new resolve replaces any earlier entry of that name.
     */
    public static List<BonjourServiceInfo> mBonjourConnectInfoList = null;
    
    /**
     * Linear scan that returns the first entry whose name equals theName, or null when the list
     * has not been created yet or nothing matches.
     */
    private BonjourServiceInfo getConnectInfoWithName(String theName) {
    	if (mBonjourConnectInfoList!=null) {
	    	for (int i=0;i<mBonjourConnectInfoList.size();i++) {
	    		BonjourServiceInfo conInfo = mBonjourConnectInfoList.get(i);
	    		if (conInfo.mName.equals(theName)) {
	    			return conInfo;
	    		}
	    	}
    	}
    	return null;
    }
    
    /**
     * Same scan as getConnectInfoWithName, but it matches on mUniqueId.
     */
    private BonjourServiceInfo getConnectInfoWithId(String theId) {
    	if (mBonjourConnectInfoList!=null) {
	    	for (int i=0;i<mBonjourConnectInfoList.size();i++) {
	    		BonjourServiceInfo conInfo = mBonjourConnectInfoList.get(i);
	    		if (conInfo.mUniqueId.equals(theId)) {
	    			return conInfo;
	    		}
	    	}
    	}
    	return null;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        showNotification();
        
        {
        	WifiManager aWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			mWiFiLock = aWifiManager.createMulticastLock("HeeereDnssdLock");
			// With reference counting, each acquire needs its own release; the single acquire here
			// is balanced by the release in onDestroy.
			mWiFiLock.setReferenceCounted(true);
			mWiFiLock.acquire();
        }
        
        {
	      // A new list replaces whatever an earlier instance of the service left in the static
	      // field.
	      mBonjourConnectInfoList = new ArrayList<BonjourServiceInfo>();
	      mResolveListener = new NsdManager.ResolveListener()
	      {
	      	private String TAG = "BonjourDiscover";
	  
	  			@Override
	  			public void onResolveFailed(NsdServiceInfo theServiceInfo, int theErrorCode)
	  			{
	  				Log.d(TAG, "onResolveFailed(" + theServiceInfo + ", " + theErrorCode);
	  			}
	  			@Override
	  			public void onServiceResolved(NsdServiceInfo theServiceInfo)
	  			{
	  				Log.d(TAG, "onServiceResolved(" + theServiceInfo + ")");
	  				Log.d(TAG, "name == " + theServiceInfo.getServiceName());
	  				Log.d(TAG, "type == " + theServiceInfo.getServiceType());
	  				Log.d(TAG, "host == " + theServiceInfo.getHost());
	  				
	  				Log.d(TAG, "port == " + theServiceInfo.getPort());
	  				
	  				// Removing the old entry first keeps names unique, so a device that is
	  				// resolved again, for example with a new address, replaces its entry instead
	  				// of appearing twice.
	  				BonjourServiceInfo existingConn = getConnectInfoWithName(theServiceInfo.getServiceName());
	  				if (existingConn!=null) {
	  					mBonjourConnectInfoList.remove(existingConn);
	  				}
	  				
	  				BonjourServiceInfo conInfo = new BonjourServiceInfo(theServiceInfo, theServiceInfo.getServiceName(), theServiceInfo.getHost().getHostAddress(), theServiceInfo.getPort());
	  				mBonjourConnectInfoList.add(conInfo);
	  			}
	  	};
	  	
	  	nsdManager = (NsdManager)getSystemService(NSD_SERVICE);
	  	mDiscoveryListener = new NsdManager.DiscoveryListener()
	     	{
	     		private String TAG = "BonjourDiscover";
	  			@Override
	  			public void onDiscoveryStarted(String theServiceType)
	  			{
	  				Log.d(TAG, "onDiscoveryStarted " + theServiceType);
	  			}
	  			@Override
	  			public void onStartDiscoveryFailed(String theServiceType, int theErrorCode)
	  			{
	  				Log.d(TAG, "onStartDiscoveryFailed(" + theServiceType + ", " + theErrorCode);
	  				// NsdManager has already dropped the failed listener; forget it so that onDestroy
	  				// does not stop a discovery that never ran.
	  				mDiscoveryListener = null;
	  			}
	  			@Override
	  			public void onDiscoveryStopped(String serviceType)
	  			{
	  				Log.d(TAG, "onDiscoveryStopped " + serviceType);
	  			}
	  			@Override
	  			public void onStopDiscoveryFailed(String theServiceType, int theErrorCode)
	  			{
	  				Log.d(TAG, "onStartDiscoveryFailed(" + theServiceType + ", " + theErrorCode);
	  			}
	  			@Override
	  			public void onServiceFound(NsdServiceInfo theServiceInfo)
	  			{
	  				Log.d(TAG, "onServiceFound(" + theServiceInfo + ")");
	  				Log.d(TAG, "name == " + theServiceInfo.getServiceName());
	  				Log.d(TAG, "type == " + theServiceInfo.getServiceType());
	  			
	  				// Found services carry no host or port yet; they appear in the list only after
	  				// onServiceResolved succeeds.
	  				// NsdManager takes a listener for one resolve at a time, so each resolve gets its own
	  				// listener that hands its results on to mResolveListener.
	  				nsdManager.resolveService(theServiceInfo, new NsdManager.ResolveListener() {
	  					@Override
	  					public void onResolveFailed(NsdServiceInfo theInfo, int theErrorCode) { mResolveListener.onResolveFailed(theInfo, theErrorCode); }
	  					@Override
	  					public void onServiceResolved(NsdServiceInfo theInfo) { mResolveListener.onServiceResolved(theInfo); }
	  				});
	  			}
	  			@Override
	  			public void onServiceLost(NsdServiceInfo theServiceInfo)
	  			{
	  				Log.d(TAG, "onServiceLost(" + theServiceInfo + ")");
	  				
	  				// Every entry whose name equals the lost service's name is a candidate for
	  				// removal, because entries are matched by name only.
	  				for (int i=0;i<mBonjourConnectInfoList.size();i++) {
	  					BonjourServiceInfo  bonjourSvcInfo = mBonjourConnectInfoList.get(i);
	  					if (bonjourSvcInfo.mName.equals(theServiceInfo.getServiceName())) {
	  						mBonjourConnectInfoList.remove(bonjourSvcInfo);
	  					}
	  				}
	  			}
	     	};
	    // Discovery runs until onDestroy stops it.
	    nsdManager.discoverServices(mBonjourServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Discovery is already running from onCreate, so a start command only logs its id.
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
    	// Cancel the persistent notification.
    	mNM.cancel(NOTIFICATION);
    	// A null listener means discovery never started, because onStartDiscoveryFailed clears it.
    	if (mDiscoveryListener != null) {
    		nsdManager.stopServiceDiscovery(mDiscoveryListener);
    	}
        
    	// Clearing the field after release means a second pass through here does not release the
    	// lock again.
    	if (mWiFiLock != null) {
			mWiFiLock.release();
			mWiFiLock = null;
    	}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

    private int NOTIFICATION = 29496;

    @SuppressWarnings("deprecation")
	private void showNotification() {
    }
}
