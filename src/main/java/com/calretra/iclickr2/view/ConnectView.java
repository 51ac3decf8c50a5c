/*
 * Connection picker built from one list that reloadListView rebuilds every three seconds, on each
 * newly found device and after the saved list changes. The list merges saved host IPs, Bonjour
 * services found elsewhere in the app, paired and newly discovered Bluetooth devices, and a QR
 * scan entry. Tapping an entry, typing an IP in the dialog or scanning a QR code leads to
 * showMainView, which hands the chosen ConnectInfo to MainView and closes this screen. Saved IPs
 * live in preferences under HOST_IP as one joined string. CURRENT_HOST_IP holds the entry last
 * tapped or typed.
 */
package com.calretra.iclickr2.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calretra.CalretraLib.Services.BonjourDiscoverService;
import com.calretra.CalretraLib.utils.MiscUtil;
import com.calretra.iclickr2.R;
import com.calretra.iclickr2.data.ConnectInfo;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calretra.iclickr2.ui.ConnectListAdapter;
import com.calretra.iclickr2.ui.ConnectMethodItemView;
import com.calretra.iclickr2.util.CommonUtils;
import com.calretra.iclickr2.util.Constants;
import com.calretra.iclickr2.util.MyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ConnectView extends AbstractView {
	/**
	 * Null when the device has no Bluetooth adapter; every Bluetooth step here checks for that
	 * first.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Devices reported by discovery, kept one per address. It is replaced with an empty list each
	 * time discovery starts, so results from an earlier run drop out.
	 */
	private List<BluetoothDevice> mBluetoothDeviceList = new ArrayList<BluetoothDevice>();

	/**
	 * Unpaired Bluetooth entry the user tapped, kept so the pair-first dialog's Connect button can
	 * still connect to it.
	 */
	private ConnectInfo lastConnectInfo = null;
	/**
	 * Runs for Long.MAX_VALUE milliseconds, so in practice it stops only when onDestroy cancels
	 * it.
	 */
	private CountDownTimer mBonjourUpdateTimer = null;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.connect_view);
		
		Button button = (Button) findViewById(R.id.ButtonHelp);		
		button.setOnClickListener(helpClickListener);
		
		button = (Button) findViewById(R.id.ButtonAdd);		
		button.setOnClickListener(addClickListener);
		
		// Init Bluetooth
		initBluetooth();
		
		// Start update bonjour timer
		mBonjourUpdateTimer = new CountDownTimer(Long.MAX_VALUE, 3000)    
        {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    reloadListView();
                }

                @Override
                public void onFinish()
                {

                }
        }.start();
	
        reloadListView();
	}
	
	@Override 
	public void onDestroy() {		
		// The timer is cancelled first so that no tick rebuilds the list of a destroyed activity.
		mBonjourUpdateTimer.cancel();
		// unregisterReceiver throws when the receiver was never registered, which happens when
		// initBluetooth found no adapter. The empty catch absorbs that so super.onDestroy still
		// runs.
		try {
			StopDiscovery();
			unregisterReceiver(mBluetoothReceiver); 
		} catch(Exception e) {
		}
		
		super.onDestroy();
	}
	
	public void StopDiscovery() {
		// Cancels only while discovery is actually running, so onDestroy and showMainView can call
		// it without checking state.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
	}
	
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);     

		// parseActivityResult returns null for request codes that are not the scanner's, which is
		// how a Bluetooth enable result reaches the else branch.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			String content = scanResult.getContents();
			// A cancelled or blank scan is ignored and the list stays on screen.
			if (content != null && content.trim().length() > 0) {
				connectWithQRCode(content);
			}
		} else if (requestCode == Constants.REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				// Start service discovery
				if (mBluetoothAdapter != null) {
					// Discovery begins only after the user agrees to turn Bluetooth on. A refusal
					// leaves only non-Bluetooth entries in the list.
					mBluetoothDeviceList = new ArrayList<BluetoothDevice>();
					mBluetoothAdapter.startDiscovery();
				}
			}
		}
	}
	
	private void connectWithQRCode(String qrContent) {
		// Check network
		String localIp = MiscUtil.GetLocalIp(this);
		if (localIp == null) {
            MiscUtil.MessageBox(this, "Not Connected to Wi-Fi", "Please connect the device's Wi-Fi to the host computer's network.", R.drawable.iclickr_android);
		} else {
			String ip = null;
			String[] ips = null;
			
			if (qrContent != null && qrContent.length() > 0) {
				ips = qrContent.trim().split("\\s*,\\s*");
				if (ips.length > 0) {
					for (int i=0;i<ips.length;i++) {
						int c = subnetMatchCount(ips[i], localIp);
						if (c == 3) {
							ip = ips[i];
							break;
						}
					}
				}
			}
			
			// No candidate shares the first three octets with the local address, so the user is
			// asked whether to connect to the first address anyway.
			if (ip == null) {
				try {
					// Declared final so the Connect button's listener can still use it after this
					// method has returned.
					final String my_first_ip = (ips != null) ? ips[0] : null;

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Not on the Same Subnet")
					       .setMessage("The device does not appear to be on the same subnet as the host computer.  Do you still want to connect?")
					       .setIcon(R.drawable.iclickr_android)
					       .setCancelable(true)
					       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.cancel();
					           }
					       })
					       .setPositiveButton("Connect", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   dialog.cancel();
					        	   
					        	   if (my_first_ip != null) {
										// QR connections use the fixed Constants.PORT, whichever
										// address was chosen.
										ConnectInfo ci = new ConnectInfo(ConnectInfo.ConnectionType.IP, my_first_ip, Constants.PORT, null, null, false);
										showMainView(ci);
					        	   }
					           }
					       });
					
					AlertDialog alert = builder.create();
					alert.show();
				} catch (Exception e) {		
				}
			} else {
				ConnectInfo ci = new ConnectInfo(ConnectInfo.ConnectionType.IP, ip, Constants.PORT, null, null, false);
				showMainView(ci);
			}
		}
	}
	
	/**
	 * Counts matching leading octets, returning 0, 2 or 3; the first two must match before the
	 * third is checked. Returns 0 unless ip1 is a dotted IPv4 address (not a host name) and ip2
	 * has four dot-separated parts.
	 */
	private int subnetMatchCount(String ip1, String ip2) {
		int ret = 0;
		
		String[] comp1 = ip1.split("\\.");
		String[] comp2 = ip2.split("\\.");
	
		if (CommonUtils.checkIp(ip1) && comp2.length == 4) {
			if (Integer.parseInt(comp1[0]) == Integer.parseInt(comp2[0]) &&
				Integer.parseInt(comp1[1]) == Integer.parseInt(comp2[1])) {
				ret = 2;
				if (Integer.parseInt(comp1[2]) == Integer.parseInt(comp2[2])) {
					ret = 3;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Routes a list tap by entry type. Each path shows a dialog, starts a scan or goes straight to
	 * showMainView.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        	ConnectMethodItemView view = (ConnectMethodItemView) itemView;
        	ConnectInfo info = view.getInfo();

        	if (info.getType() == ConnectInfo.ConnectionType.IP) {
				// Remembering the tapped IP lets onPrepareDialog put it into the entry field and
				// tells the Delete button which entry to remove.
				mSettings.edit().putString(Constants.CURRENT_HOST_IP, info.getHost()).commit();
				showDialog(DIALOG_ADD_CONNECT_ID);
        	} else if (info.getType() == ConnectInfo.ConnectionType.Bluetooth) {
        		if (info.getPaired()) {
					showMainView(info);
				} else {
					// Unpaired devices get a warning dialog first, whose Connect button still
					// connects with this stored entry.
					lastConnectInfo = info;
					showDialog(DIALOG_ADD_CONNECT_ID_PAIR_FIRST);
				}
        	} else if (info.getType() == ConnectInfo.ConnectionType.Bonjour) {
        		showMainView(info);
        	} else if (info.getType() == ConnectInfo.ConnectionType.QrCode) {
				IntentIntegrator integrator = new IntentIntegrator(ConnectView.this);
				// Only QR codes are requested, and the result comes back through onActivityResult.
				integrator.initiateScan(Collections.singleton("QR_CODE"));
        	}

        }
    };
    
    private View.OnClickListener helpClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ConnectView.this, HelpView.class);
			// Help shows the bundled HTML page from the app's assets in HelpView.
			intent.putExtra("url", "file:///android_asset/Help.htm");
			startActivity(intent);
		}
	};
	
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(DIALOG_ADD_CONNECT_ID);
		}
	};
	
    
	/**
	 * Collects devices announced by Bluetooth discovery and refreshes the list once for each new
	 * address.
	 */
	private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            
	            MyLog.debug(device.getName() + "\n" + device.getAddress());
	            
	            // Check if device exists
	            boolean found = false;
	            // mBluetoothDeviceList exists from the start, also when another app runs discovery
	            // or Bluetooth was not enabled here.
	            for (BluetoothDevice d : mBluetoothDeviceList) {
	            	// Comparing addresses keeps a device reported twice from being listed twice: a
	            	// second ACTION_FOUND for the same address is dropped.
	            	if (d.getAddress().compareTo(device.getAddress()) == 0) {
	            		found = true;
	            		break;
	            	}
	            }
	            
	            // Add it if not found
	            if (!found) {
	            	mBluetoothDeviceList.add(device);
	            	reloadListView();
	            }
	        }
	    }
	};
	
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ADD_CONNECT_ID = 7;
    private static final int DIALOG_ADD_CONNECT_ID_PAIR_FIRST = 16;
    @Override 
    protected Dialog onCreateDialog(int id) {
    	// Android builds each managed dialog here once per id and reuses it on later showDialog
    	// calls, so values that change between shows are set in onPrepareDialog.
    	Dialog dialog = null;
    	
    	switch(id) {
    		case DIALOG_ADD_CONNECT_ID:
            	LayoutInflater factory = LayoutInflater.from(this);
            	final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
            	
            	dialog = new AlertDialog.Builder(this)
            		.setView(textEntryView)
            		.setPositiveButton(R.string.alert_dialog_connect, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	    	    			AlertDialog ad = (AlertDialog) dialog;
	    	    			// The field is looked up on the dialog passed in, because it lives in
	    	    			// the inflated dialog layout and not in the activity's layout.
	    	    			EditText et=(EditText) ad.findViewById(R.id.EditTextHostIp);

	    	    			String ip = et.getText().toString();
	    	    			
	    	    			try {
	    	    				// An invalid address only shows an alarm. The dialog still closes
	    	    				// and nothing is saved.
	    	    				if (!CommonUtils.checkIp(ip)) {
	    	    					showAlarm(ConnectView.this, getResources().getString(R.string.alarm_edit_host_ip_error));
	    	    				} else {
	    	    					mSettings.edit().putString(Constants.CURRENT_HOST_IP, ip).commit();
	    	        			
		    	 	    		String[] connects = getHostIpList();
		    	 	    		String connectString = mSettings.getString(Constants.HOST_IP, "");
		    	 	    		boolean addIp = false;
		    	 	    		if (connects != null) {
		    	 	    			addIp = true;
		    	 	    			for (String string : connects) {
		    	 	    				// An address that is already saved is not added again; the
		    	 	    				// code connects at once and leaves HOST_IP unchanged.
		    	 	    				if(ip.equals(string)){
		    	 	    					addIp = false;
		    	 	    					ConnectInfo ci = new ConnectInfo(ConnectInfo.ConnectionType.IP, ip, Constants.PORT, null, null, false);
				    	 	            	showMainView(ci);
				    	 	            	
				    	 	    			return;
		    	 	    				}
		    	 	    			}
		    	 	    		} else {
		    	 	    			connectString = ip;
		    	 	    		}
		    	 	    		
		    	 	    		if (addIp) {
		    	 	    			if (connectString.length() == 0) {
		    	 	    				connectString = ip;
		    	 	    			} else {
		    	 	    				connectString += (ConnectListAdapter.CONNECT_SPLIT_FLAG + ip);
		    	 	    			}
		    	 	    		}
		    	 	    		
		    	 	    		mSettings.edit().putString(Constants.HOST_IP, connectString).commit();
		        	
		    	 	    		reloadListView();
		    	 	    		ConnectInfo ci = new ConnectInfo(ConnectInfo.ConnectionType.IP, ip, Constants.PORT, null, null, false);
		    	 	            showMainView(ci);
	    	    				}
	    	    			} catch(NumberFormatException e) {
	    	    				showAlarm(ConnectView.this, getResources().getString(R.string.alarm_edit_host_ip_error));
	    	    			}
	    	    		}
	        		})
	        		.setNeutralButton(R.string.alert_dialog_delete, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				// Delete removes every saved entry equal to CURRENT_HOST_IP and joins
	        				// the rest again: the list a, b, c with b current becomes a, c.
	        				String curHostIp = mSettings.getString(Constants.CURRENT_HOST_IP, "");
	        				String _newString = "";
	 	    				String[] ipList = getHostIpList();
	 	    				if (ipList != null) {
	 	    					for (String ip : ipList) {
	 	    						if (ip.compareTo(curHostIp) != 0) {
	 	    							if (_newString.length() == 0) {
	 	    								_newString = ip;
	 	    							} else {
	 	    								_newString = _newString + ConnectListAdapter.CONNECT_SPLIT_FLAG + ip;
	 	    							}
	 	    						}
	 	    					}
	 	    				}
	 	    				mSettings.edit().putString(Constants.HOST_IP, _newString).commit();
							reloadListView();
	        			}
	        		})
	        		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        			}
	        		})
	        		.create();

    			break;
    		case DIALOG_ADD_CONNECT_ID_PAIR_FIRST:
    			// Shown for an unpaired Bluetooth entry. Connect still proceeds with
    			// lastConnectInfo, and How-To opens the help page.
    			dialog = new AlertDialog.Builder(this)
					.setTitle("Connecting to an unpaired Bluetooth device")
					.setMessage("Please pair with this device first.  Click How-To for instructions.")
					.setPositiveButton(R.string.bluetooth_connect, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				dialog.dismiss();
	        				showMainView(lastConnectInfo);
	        			}
	        		})
	        		.setNeutralButton(R.string.bluetooth_howto, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				dialog.dismiss();
	        				Intent intent = new Intent();
	        				intent.setClass(ConnectView.this, HelpView.class);
	        				intent.putExtra("url", "file:///android_asset/Help.htm");
	        				startActivity(intent);
	        			}
	        		})
	        		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				dialog.dismiss();
	        			}
	        		})
	        		.create();
    			break;
    		default:
	      		break;
      	}
    	
	    return dialog;
    }
    
    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch(id) {
			case DIALOG_ADD_CONNECT_ID:
				EditText et = (EditText) dialog.findViewById(R.id.EditTextHostIp);
				// Runs before every show, so the field starts with the IP last tapped or typed
				// rather than whatever the reused dialog last held.
				et.setText(mSettings.getString(Constants.CURRENT_HOST_IP, ""));
				break;
        }
    }
    
    private void initBluetooth() {
    	// If Bluetooth is off, the user is asked to enable it and discovery waits for the answer
    	// in onActivityResult; otherwise discovery starts here.
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter != null) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(mBluetoothReceiver, filter);
			
	        if (!mBluetoothAdapter.isEnabled()) {
	            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableBtIntent, Constants.REQUEST_ENABLE_BT);
	        } else {
	        	// Start service discovery
	        	mBluetoothDeviceList = new ArrayList<BluetoothDevice>();
	        	mBluetoothAdapter.startDiscovery();
	        }
		}
    }
    
    private void reloadListView() {
    	// Builds a new adapter on each call. The list order is saved IPs, Bonjour services, paired
    	// devices, unpaired discovered devices, then the QR entry last.
    	ListView lv = (ListView)findViewById(R.id.ListViewConnection);  

    	List<ConnectInfo> connectInfoList = new ArrayList<ConnectInfo>();
    	
    	String[] ips = getHostIpList();
    	if (ips != null) {
	    	for (String ip : ips) {
	    		MyLog.debug(ip);
				ConnectInfo info = new ConnectInfo(ConnectInfo.ConnectionType.IP, ip, Constants.PORT, null, null, false);
				connectInfoList.add(info);
	    	}
    	}
    	
    	// BonjourDiscoverService keeps its results in a static list filled outside this screen.
    	// This loop only reads it, so new services appear on the next timer tick.
    	if(BonjourDiscoverService.mBonjourConnectInfoList != null) {
    		for(int i=0;i<BonjourDiscoverService.mBonjourConnectInfoList.size();i++) {
    			BonjourDiscoverService.BonjourServiceInfo bonjourServiceInfo = BonjourDiscoverService.mBonjourConnectInfoList.get(i);
    			ConnectInfo info = new ConnectInfo(ConnectInfo.ConnectionType.Bonjour, bonjourServiceInfo.mAddress, bonjourServiceInfo.mPort, bonjourServiceInfo.mName, null, false);
    			connectInfoList.add(info);
    		}
    	}
    	
    	// Bluetooth entries are listed only while the adapter is enabled. Paired devices are
    	// marked as paired and use port -1.
    	if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
    		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    		if (pairedDevices != null && pairedDevices.size() > 0) {
    			for (BluetoothDevice device : pairedDevices) {
    				MyLog.debug(device.getName() + "\n" + device.getAddress());
    				ConnectInfo info = new ConnectInfo(ConnectInfo.ConnectionType.Bluetooth, device.getName(), -1, null, device, true);
    				connectInfoList.add(info);
    			}
    		}
    		
    		if (mBluetoothDeviceList != null && mBluetoothDeviceList.size() > 0) {
    			for (BluetoothDevice device : mBluetoothDeviceList) {
    				boolean found = false;
    				
    				// A discovered device is skipped when a paired device has the same address or
    				// the same name, so a paired device that discovery also reports appears once,
    				// as paired.
    				if (pairedDevices != null && pairedDevices.size() > 0) {
    					for (BluetoothDevice d : pairedDevices) {
    						if ((device.getAddress() != null && d.getAddress().compareTo(device.getAddress()) == 0) ||
    							(device.getName() != null && device.getName().equals(d.getName()))) {
    							found = true;
    							break;
    						}
    					}
    				}
    				
    				if (!found) {
    					MyLog.debug(device.getName() + "\n" + device.getAddress());
    					
            			ConnectInfo info = new ConnectInfo(ConnectInfo.ConnectionType.Bluetooth, device.getName(), -1, null, device, false);
        				connectInfoList.add(info);
            		}
            	}
    		}
    	}
    	
		// The QR scan entry has no host and is added on every rebuild, so the list always has at
		// least one row.
		ConnectInfo info = new ConnectInfo(ConnectInfo.ConnectionType.QrCode, null, -1, null, null, false);
		connectInfoList.add(info);
    	
    	ConnectListAdapter connectListAdapter = new ConnectListAdapter(this, connectInfoList);  
    	lv.setAdapter(connectListAdapter);
    	
    	// The click listener is set again on each rebuild, together with the new adapter.
    	lv.setOnItemClickListener(listener);
    }
    
    private void showMainView(ConnectInfo connectInfo) {
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

    	// Stop service discovery
    	StopDiscovery();

    	// Start Activity
    	Intent intent = new Intent();
    	intent.setClass(this, MainView.class);

    	if (connectInfo.getType() == ConnectInfo.ConnectionType.Bluetooth) {
    		if (mBluetoothAdapter != null) {
    			mBluetoothAdapter.cancelDiscovery();
    		}
    	}
    	
    	// The chosen connection reaches MainView through the static ConnectInfo.sharedInstance
    	// rather than an intent extra, so it has to be set before startActivity.
    	ConnectInfo.sharedInstance = connectInfo;
    	startActivity(intent);
    	// Finishing here leads to onDestroy, which cancels the timer and unregisters the receiver.
    	finish();
    }
    
    private String[] getHostIpList() {
    	String connectString = mSettings.getString(Constants.HOST_IP, "");
    	// Returns null when the setting is missing or blank. Otherwise it splits on a character
    	// class, so each character of CONNECT_SPLIT_FLAG acts as a separator.
    	return (connectString != null && connectString.trim().length() > 0) ? connectString.split("["+ConnectListAdapter.CONNECT_SPLIT_FLAG+"]") : null;
    }
}
