package com.calretra.CalretraLib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

/**
 * Small helpers shared by the connection screens.
 */
public class MiscUtil {

	/**
	 * The device's Wi-Fi IPv4 address as dotted text, or null when Wi-Fi is off or has no address.
	 */
	public static String GetLocalIp(Context context) {
		// The application context is used so the service is not tied to the caller's activity.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null || !wifiManager.isWifiEnabled())
			return null;

		WifiInfo info = wifiManager.getConnectionInfo();
		// A missing WifiInfo and a zero address both mean no address. Example: 0x0500000A prints
		// as 10.0.0.5.
		int ip = (info == null) ? 0 : info.getIpAddress();
		if (ip == 0)
			return null;

		// The address comes in network order stored little-endian: the first octet is the lowest byte.
		return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}

	/**
	 * Shows an alert with the given title, message and icon and an OK button that closes it.
	 */
	public static void MessageBox(Context context, String title, String message, int iconRes) {
		// The context must be able to show a window, such as an activity; the null OK listener
		// just dismisses.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setIcon(iconRes)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
