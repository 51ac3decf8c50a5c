/*
 * Shows a connection picker listing saved host IPs, Bonjour services, Bluetooth devices and a
 * QR-code scan entry. The saved IPs are stored as one string under Constants.HOST_IP, joined by
 * ConnectListAdapter.CONNECT_SPLIT_FLAG. The list is rebuilt from scratch every three seconds by a
 * timer and whenever Bluetooth discovery reports a new device. Every choice that leads to a
 * connection ends in showMainView, which checks Wi-Fi for IP entries, stops discovery, passes the
 * ConnectInfo to MainActivity.ConnectionDialog_Selected and closes the dialog. The child dialogs
 * AddIpDialogFragment and BluetoothDialogFragment report back through the public Result methods.
 * For an unpaired device, lastConnectInfo carries the chosen entry across that round trip.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.calretra.CalretraLib.Services.BonjourDiscoverService;
import com.calretra.CalretraLib.Services.BonjourDiscoverService.BonjourServiceInfo;
import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iClickrTabletLib.Util.MiscUtil;
import com.calretra.iclickr2.data.ConnectInfo;
import com.calretra.iclickr2.data.ConnectInfo.ConnectionType;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calretra.iclickr2.ui.ConnectListAdapter;
import com.calretra.iclickr2.ui.ConnectMethodItemView;
import com.calretra.iclickr2.util.CommonUtils;
import com.calretra.iclickr2.util.Constants;
import com.calretra.iclickr2.util.MyLog;
import com.calretra.iclickr2.view.HelpView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class ConnectionDialogFragment extends DialogFragment {
	/**
	 * Stays null on a device without Bluetooth. Bluetooth entries are listed only when it is
	 * non-null and enabled, so any Bluetooth ConnectInfo implies an adapter exists.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Holds devices reported by discovery, kept to one entry per address by mBluetoothReceiver.
	 * reloadListView leaves out those that match a paired device.
	 */
	private List<BluetoothDevice> mBluetoothDeviceList = new ArrayList<BluetoothDevice>();

	/**
	 * Set in onCreateView. reloadListView and onCreateDialog look up views and a Context through
	 * it, so neither may run before the view exists.
	 */
	private View mContentView = null;
	private MainActivity mParentActivity = null;

	/**
	 * Holds the unpaired Bluetooth entry picked last. BluetoothDialogResult_Pair and the pair
	 * dialog's connect button connect to it later.
	 */
	private ConnectInfo lastConnectInfo = null;

	private CountDownTimer mBonjourUpdateTimer = null;

	/**
	 * Routes a tapped row by its connection type. Paired Bluetooth and Bonjour rows connect at
	 * once, while IP, unpaired Bluetooth and QR rows first open another dialog or a scanner.
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick( AdapterView<?> adapter, View view, int position, long id )
		{
			ConnectMethodItemView v = (ConnectMethodItemView) view;

			ConnectInfo info = v.getInfo();
			if( info.getType() == ConnectionType.IP )
			{
				// Records the tapped host so that AddIpResult_Deleted knows which saved entry to
				// remove if the AddIp dialog reports a deletion.
				mParentActivity.mSettings.edit().putString( Constants.CURRENT_HOST_IP, info.getHost() ).commit();

				AddIpDialogFragment df = new AddIpDialogFragment( ConnectionDialogFragment.this );
				MiscUtil.ShowDialogFragment( mParentActivity, df, "AddIpDialogFragment" );
			}

			// This is a separate if rather than an else. An IP row matches none of the branches
			// below, so nothing more happens for it here.
			if( info.getType() == ConnectionType.Bluetooth )
			{
				if( info.getPaired() )
				{
					showMainView( info );
				}
				else
				{
					// The pairing dialog answers later through BluetoothDialogResult_Pair, which
					// reads this field rather than receiving the entry.
					lastConnectInfo = info;

					BluetoothDialogFragment df = new BluetoothDialogFragment( ConnectionDialogFragment.this );
					MiscUtil.ShowDialogFragment( mParentActivity, df, "BluetoothDialogFragment" );
				}
			}
			else if( info.getType() == ConnectionType.Bonjour ) {
				showMainView( info );
			}
			else if (info.getType() == ConnectionType.QrCode) {
				// Starts a scan limited to QR codes through the zxing integrator. onActivityResult
				// parses the result with the same integrator.
				IntentIntegrator integrator = new IntentIntegrator(mParentActivity);
			    integrator.initiateScan(Collections.singleton("QR_CODE"));
			}
		}
	};

	private OnClickListener helpClickListener = new OnClickListener() {
		@Override
		public void onClick( View v )
		{
			HelpDialogFragment df = new HelpDialogFragment( "file:///android_asset/Help.htm" );
			MiscUtil.ShowDialogFragment( mParentActivity, df, "HelpDialogFragment" );
		}
	};

	private OnClickListener recordingsClickListener = new OnClickListener() {
		@Override
		public void onClick( View v )
		{
			RecordingListDialogFragment df = new RecordingListDialogFragment();
			MiscUtil.ShowDialogFragment( mParentActivity, df, "RecordingListDialogFragment" );
		}
	};

	private OnClickListener addClickListener = new OnClickListener() {
		@Override
		public void onClick( View v )
		{
			AddIpDialogFragment df = new AddIpDialogFragment( ConnectionDialogFragment.this );
			MiscUtil.ShowDialogFragment( mParentActivity, df, "AddIpDialogFragment" );
		}
	};

	/**
	 * Registered for ACTION_FOUND in initBluetooth. A repeated report of an address already in the
	 * list is ignored, so the list is refreshed only for new devices.
	 */
	private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( BluetoothDevice.ACTION_FOUND.equals( action ) )
			{
				BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
				MyLog.debug( device.getName() + "\n" + device.getAddress() );

				boolean found = false;
				for( BluetoothDevice d : mBluetoothDeviceList )
				{
					if( d.getAddress().compareTo( device.getAddress() ) == 0 )
					{
						found = true;
						break;
					}
				}

				if( !found )
				{
					mBluetoothDeviceList.add( device );
					reloadListView();
				}
			}
		}
	};

	/**
	 * A retained instance keeps its fields, such as the discovered devices and lastConnectInfo,
	 * when the activity is recreated. onCreateView then picks up the new activity.
	 */
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_DialogWhenLarge );

		this.setRetainInstance( true );
	}

	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );

		// Set up view and buttons
		mContentView = inflater.inflate( R.layout.connect_view, container, false );
		// The host activity must be a MainActivity; the cast fails otherwise. Settings, alarms and
		// connection results all go through this reference.
		mParentActivity = (MainActivity) getActivity();

		getDialog().setTitle( R.string.connect_view_title );

		Button helpButton = (Button) mContentView.findViewById( R.id.ButtonHelp );
		helpButton.setOnClickListener( helpClickListener );

		Button addButton = (Button) mContentView.findViewById( R.id.ButtonAdd );
		addButton.setOnClickListener( addClickListener );

		Button recButton = (Button) mContentView.findViewById( R.id.ButtonRecordings );
		recButton.setOnClickListener( recordingsClickListener );

		// Must follow the assignment of mParentActivity, because initBluetooth registers the
		// receiver on it.
		initBluetooth();

		// Refresh the list every 3 seconds so newly discovered Bonjour services show up
		mBonjourUpdateTimer = new CountDownTimer( Long.MAX_VALUE, 3000L ) {

			@Override
			public void onTick( long millisUntilFinished )
			{
				reloadListView();
			}

			@Override
			public void onFinish()
			{
			}
		}.start();

		reloadListView();
		reloadListView();

		return mContentView;
	}

	/**
	 * The list refresh started in onCreateView ends with the view; a new view starts its own. The
	 * dialog closed with a view destroyed for a recreation must not dismiss the kept fragment.
	 */
	public void onDestroyView()
	{
		mBonjourUpdateTimer.cancel();
		// The receiver registered on this view's activity in initBluetooth is unregistered with it.
		try { mParentActivity.unregisterReceiver( mBluetoothReceiver ); } catch( Exception e ) {}
		if( getDialog() != null ) getDialog().setDismissMessage( null );
		super.onDestroyView();
	}

	public void onDestroy()
	{
		// unregisterReceiver throws if the receiver is not registered, which happens when the
		// device has no Bluetooth adapter or onDestroyView has unregistered it.
		try
		{
			StopDiscovery();
			mParentActivity.unregisterReceiver( mBluetoothReceiver );
		}
		catch( Exception e )
		{
		}
		super.onDestroy();
	}

	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// parseActivityResult returns null for request codes other than the integrator's own, so
		// other results, such as the Bluetooth enable request, fall through. A cancelled or blank
		// scan is ignored.
		super.onActivityResult( requestCode, resultCode, data );

		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			String content = scanResult.getContents();
			if (content != null && content.trim().length() > 0) {
				connectWithQRCode(content);
			}
		}
	}

	private void connectWithQRCode(String qrContent) {
		String localIp = com.calretra.CalretraLib.utils.MiscUtil.GetLocalIp(mParentActivity);
		// A null local address is taken as no Wi-Fi. The user is told to join the host's network
		// and nothing connects.
		if (localIp == null) {
			com.calretra.CalretraLib.utils.MiscUtil.MessageBox(mParentActivity, "Not Connected to Wi-Fi",
					"Please connect the device's Wi-Fi to the host computer's network.", R.drawable.iclickr_android);
			return;
		}

		String ip = null;
		String[] ips = null;

		if (qrContent != null && qrContent.length() > 0) {
			ips = qrContent.split(",");

			if (ips.length > 0) {
				for (int i = 0; i < ips.length; i++) {
					int c = subnetMatchCount(ips[i], localIp);
					if (c == 3) {
						ip = ips[i];
						break;
					} else if (c == 2) {
						ip = ips[i];
					}
				}
			}
		}

		// No entry shares at least two octets with the local address, so the user must confirm.
		// Confirming connects to the first QR entry whatever its score.
		if (ip == null) {
			try {
				// Captured in a local variable because the anonymous button listener below reads
				// it.
				String my_first_ip = (ips == null) ? null : ips[0];
				AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
				builder.setTitle("Not on the Same Subnet")
					   .setMessage("The device does not appear to be on the same subnet as the host computer.  Do you still want to connect?")
				       .setIcon(R.drawable.iclickr_android)
					   .setCancelable(true)
				       .setNegativeButton("Cancel",
				               new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                        dialog.cancel();
				                   }
				               })
				        .setPositiveButton("Connect",
				               new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
								        dialog.cancel();
								        if (my_first_ip != null) {
											ConnectInfo ci = new ConnectInfo(ConnectionType.IP, my_first_ip, Constants.PORT, null, null, false);
											showMainView(ci);
								        }
				                   }
				               });
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {}
		}
		else {
			ConnectInfo ci = new ConnectInfo(ConnectionType.IP, ip, Constants.PORT, null, null, false);
			showMainView(ci);
		}
	}

	private int subnetMatchCount(String ip1, String ip2) {
		int matchCount = 0;
		String[] comp1 = ip1.split("\\.");
		String[] comp2 = ip2.split("\\.");
		// A QR entry that is no IPv4 address (a host name, say) matches nothing.
		if (CommonUtils.checkIp(ip1) && (comp2.length == 4))  {
			if (Integer.parseInt(comp1[0]) ==  Integer.parseInt(comp2[0]))  {
				if (Integer.parseInt(comp1[1]) ==  Integer.parseInt(comp2[1])) {
					matchCount = 2;
					if (Integer.parseInt(comp1[2]) ==  Integer.parseInt(comp2[2])) matchCount = 3;
				}
			}
		}
		return matchCount;
	}

	public void StopDiscovery()
	{
		// Does nothing without an adapter, with Bluetooth off, or when no discovery is running.
		if( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.isDiscovering() )
			mBluetoothAdapter.cancelDiscovery();
	}

	/**
	 * Builds the dialog shown when connecting to an unpaired Bluetooth device.
	 */
	@SuppressWarnings( "deprecation" )
	protected Dialog onCreateDialog( int id )
	{
		AlertDialog alertDialog = null;
		// Only the Bluetooth pair dialog is built here; any other id returns null.
		switch( id )
		{
		case Constants.DIALOG.DIALOG_BLUETOOTH_PAIR:
			alertDialog = new AlertDialog.Builder( mContentView.getContext() ).setTitle( "Connecting to an unpaired Bluetooth device" ).setMessage( "Please pair with this device first.  Click How-To for instructions." ).setPositiveButton( R.string.bluetooth_connect, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int whichButton )
				{
					dialog.dismiss();
					// Connects to the entry kept in lastConnectInfo, as BluetoothDialogResult_Pair
					// does.
					showMainView( lastConnectInfo );
				}
			} ).setNeutralButton( R.string.bluetooth_howto, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int whichButton )
				{
					dialog.dismiss();

					Intent intent = new Intent();
					intent.setClass( mContentView.getContext(), HelpView.class );
					// The anchor opens the help page at its Bluetooth connection section.
					intent.putExtra( "url", "file:///android_asset/Help.htm#How_to_Connect_Using_Bluetooth" );
					startActivity( intent );
				}
			} ).setNegativeButton( R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int whichButton )
				{
					dialog.dismiss();
				}
			} ).create();
			break;
		}
		return alertDialog;
	}

	/**
	 * An address already saved, compared by exact string, connects without touching settings. A
	 * new one is appended after the split flag, or becomes the only entry when nothing was saved.
	 * The result is saved, the list is refreshed and the new address is connected. Example: a
	 * saved "A" plus a new "B" is stored as "A", the flag, then "B".
	 */
	public void AddIpResult_Added( String ip )
	{
		String[] connects = getHostIpList();
		String connectString = mParentActivity.mSettings.getString( Constants.HOST_IP, "" );

		if( connects != null )
		{
			for( String string : connects )
			{
				if( ip.equals( string ) )
				{
					ConnectInfo ci = new ConnectInfo( ConnectionType.IP, ip, Constants.PORT, null, null, false );
					showMainView( ci );
					return;
				}
			}

			connectString += ConnectListAdapter.CONNECT_SPLIT_FLAG + ip;
		}
		else
		{
			connectString = ip;
		}

		mParentActivity.mSettings.edit().putString( Constants.HOST_IP, connectString ).commit();

		reloadListView();

		ConnectInfo ci = new ConnectInfo( ConnectionType.IP, ip, Constants.PORT, null, null, false );
		showMainView( ci );
	}

	/**
	 * Rebuilds the saved list without every entry equal to CURRENT_HOST_IP, which the list click
	 * stored. All duplicates of that host are removed too. Removing the last host saves an empty
	 * string, which getHostIpList reads as no saved hosts.
	 */
	public void AddIpResult_Deleted()
	{
		MainActivity act = (MainActivity) getActivity();
		String curHostIp = act.mSettings.getString( Constants.CURRENT_HOST_IP, "" );
		String connectString = "";

		String[] ipList = getHostIpList();
		if( ipList != null )
		{
			for( String ip : ipList )
			{
				if( ip.compareTo( curHostIp ) != 0 )
				{
					if( connectString.length() == 0 )
						connectString = ip;
					else
						connectString += ConnectListAdapter.CONNECT_SPLIT_FLAG + ip;
				}
			}
		}

		act.mSettings.edit().putString( Constants.HOST_IP, connectString ).commit();

		reloadListView();
	}

	/**
	 * Called by BluetoothDialogFragment after the unpaired entry was stored at the list click.
	 */
	public void BluetoothDialogResult_Pair()
	{
		showMainView( lastConnectInfo );
	}

	public void BluetoothDialogResult_Help()
	{
		HelpDialogFragment df = new HelpDialogFragment( "file:///android_asset/Help.htm" );
		MiscUtil.ShowDialogFragment( mParentActivity, df, "HelpDialogFragment" );
	}

	// private functions

	private void initBluetooth()
	{
		// Without an adapter no receiver is registered, which the try blocks around
		// unregisterReceiver allow for.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if( mBluetoothAdapter != null )
		{
			IntentFilter filter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
			mParentActivity.registerReceiver( mBluetoothReceiver, filter );

			if( !mBluetoothAdapter.isEnabled() )
			{
				Intent enableBtIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
				// When Bluetooth is off, discovery is not started; the discovered-device list is
				// still there for devices a later discovery reports.
				startActivityForResult( enableBtIntent, Constants.REQUEST_ENABLE_BT );
			}
			else
			{
				// Each new view started with Bluetooth on begins with an empty discovered-device
				// list.
				mBluetoothDeviceList = new ArrayList<BluetoothDevice>();
				mBluetoothAdapter.startDiscovery();
			}
		}
	}

	/**
	 * Builds a fresh adapter each call, in this order: saved IPs, Bonjour services, paired
	 * devices, discovered unpaired devices, then the QR entry. It runs on every timer tick and
	 * every new discovery.
	 */
	private void reloadListView()
	{
		ListView lv = (ListView) mContentView.findViewById( R.id.ListViewConnection );

		List<ConnectInfo> connectInfoList = new ArrayList<ConnectInfo>();

		String[] ips = getHostIpList();
		if( ips != null )
		{
			for( String ip : ips )
			{
				MyLog.debug( ip );
				ConnectInfo info = new ConnectInfo( ConnectionType.IP, ip, Constants.PORT, null, null, false );
				connectInfoList.add( info );
			}
		}

		// This list is a static field owned by BonjourDiscoverService, read here by index each
		// time.
		if( BonjourDiscoverService.mBonjourConnectInfoList != null )
		{
			for( int i = 0; i < BonjourDiscoverService.mBonjourConnectInfoList.size(); ++i )
			{
				BonjourServiceInfo bonjourServiceInfo = BonjourDiscoverService.mBonjourConnectInfoList.get( i );
				ConnectInfo info = new ConnectInfo( ConnectionType.Bonjour, bonjourServiceInfo.mAddress, bonjourServiceInfo.mPort, bonjourServiceInfo.mName, null, false );
				connectInfoList.add( info );
			}
		}

		if( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() )
		{
			// Paired devices are listed with the paired flag true, so tapping them connects
			// without the pairing dialog.
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			if( pairedDevices != null && pairedDevices.size() > 0 )
			{
				for( BluetoothDevice device : pairedDevices )
				{
					MyLog.debug( device.getName() + "\n" + device.getAddress() );

					ConnectInfo info = new ConnectInfo( ConnectionType.Bluetooth, device.getName(), -1, null, device, true );
					connectInfoList.add( info );
				}
			}

			if( mBluetoothDeviceList != null && mBluetoothDeviceList.size() > 0 )
			{
				for( BluetoothDevice device : mBluetoothDeviceList )
				{
					boolean found = false;

					// A discovered device is hidden when its address or its name equals that of
					// any paired device. Two different devices sharing a name therefore show only
					// once.
					if( pairedDevices != null && pairedDevices.size() > 0 )
					{
						for( BluetoothDevice d : pairedDevices )
						{
							if( device.getAddress() != null && d.getAddress().compareTo( device.getAddress() ) == 0 )
							{
								found = true;
								break;
							}

							if( device.getName() != null && d.getName().compareTo( device.getName() ) == 0 )
							{
								found = true;
								break;
							}
						}
					}

					if( !found )
					{
						MyLog.debug( device.getName() + "\n" + device.getAddress() );

						ConnectInfo info = new ConnectInfo( ConnectionType.Bluetooth, device.getName(), -1, null, device, false );
						connectInfoList.add( info );
					}
				}
			}
		}
		
		// The QR entry has no host or device and is always the last row, even when the other
		// sources are empty.
		ConnectInfo info = new ConnectInfo(ConnectionType.QrCode, null, -1, null, null, false);
		connectInfoList.add(info);

		ConnectListAdapter connectListAdapter = new ConnectListAdapter( mParentActivity, connectInfoList );
		lv.setAdapter( connectListAdapter );
		lv.setOnItemClickListener( listItemClickListener );
	}

	private void showMainView( ConnectInfo connectInfo )
	{
		// An IP entry needs Wi-Fi that is both available and connected; otherwise an alarm is
		// shown and the dialog stays open. Bonjour and Bluetooth entries skip this check.
		ConnectivityManager connManager = (ConnectivityManager) mParentActivity.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo wifi = connManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );

		if( connectInfo.getType() == ConnectionType.IP && !( wifi.isAvailable() && wifi.isConnected() ) )
		{
			mParentActivity.showAlarm( mParentActivity, getResources().getString( R.string.alarm_wifi_error ) );
		}
		else
		{
			StopDiscovery();

			if( connectInfo.getType() == ConnectionType.Bluetooth )
			{
				mBluetoothAdapter.cancelDiscovery();
			}

			// The activity receives the choice before the dialog is dismissed.
			mParentActivity.ConnectionDialog_Selected( connectInfo );
			dismiss();
		}
	}

	/**
	 * Returns null rather than an empty array for a missing or whitespace-only setting. The split
	 * pattern is a character class, so each character of CONNECT_SPLIT_FLAG acts as a separator.
	 */
	private String[] getHostIpList()
	{
		String connectString = mParentActivity.mSettings.getString( Constants.HOST_IP, "" );
		if( connectString != null && connectString.trim().length() > 0 )
		{
			String[] split = connectString.split( "[" + ConnectListAdapter.CONNECT_SPLIT_FLAG + "]" );
			return split;
		}
		else
			return null;
	}
}
