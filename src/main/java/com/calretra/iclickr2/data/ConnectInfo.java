/*
 * Mutable description of one connection target. It holds how the target is reached (IP, Bluetooth,
 * Bonjour or QR code), its host and port, a display name, an optional Bluetooth device and a
 * paired flag. One instance can be shared across the process through the static sharedInstance
 * field, which starts null.
 */
package com.calretra.iclickr2.data;

import android.bluetooth.BluetoothDevice;

public class ConnectInfo 
{

	public enum ConnectionType
	{
		IP,
		Bluetooth,
		Bonjour,
		QrCode
		
	}
	
	public static ConnectInfo sharedInstance = null;
	
	private ConnectionType type;

	private String host;
	private int port;
	private String displayName;
	private BluetoothDevice bluetoohDevice;
	private boolean paired;

	public ConnectInfo(ConnectionType type, String host, int port, String displayName, BluetoothDevice btDevice, boolean paired) {
		this.type = type;
		// A null host becomes the text "Unknown Device", so getHost does not return null right
		// after construction. setHost does not make this substitution.
		if (host != null) {
			this.host = host;
		}
		else
		{
			this.host = "Unknown Device";
		}
			
		this.port = port;
		this.displayName = displayName;
		this.bluetoohDevice = btDevice;
		this.paired = paired;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public ConnectionType getType() {
		return type;
	}

	public void setType(ConnectionType type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	
	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoohDevice;
	}

	public void setBluetoothDevice(BluetoothDevice btDeivce) {
		this.bluetoohDevice = btDeivce;
	}
	
	public boolean getPaired() {
		return paired;
	}
	
	public void setPaired(boolean paired){
		this.paired = paired;
	}
}
