/*
 * Entry activity that forwards straight to the connection screen and keeps the screen bright while
 * it is in the foreground. Each resume starts AppStartView and finishes this activity, then takes
 * a screen-bright wake lock that onPause releases. It also holds the licence-check path: callbacks
 * from the licensing library lead into finishLicenseCheck, which either forwards to the connection
 * screen or shows one of the dialogs built in onCreateDialog. Those dialogs' buttons open the paid
 * app's store page, forward, or close the activity.
 */
package com.calretra.iclickr2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.calretra.iclickr2.view.AbstractView;
import com.calretra.iclickr2.view.AppStartView;

public class IClickr extends AbstractView {
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	/**
	 * Handler that finishLicenseCheck posts its UI work to.
	 */
	private Handler mHandler;

	private boolean firstTime = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Runs on every resume, not only the first, so coming back to this activity always
		// forwards to the connection screen. finish() inside it does not end this method, so the
		// wake lock below is still taken.
		showConnectView();
		//acquire wake lock to prevent screen turn off
		acquireWakeLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		//release wake lock
		try 
		{
			// Any exception from releasing is logged and swallowed, so onPause always completes.
			releaseWakeLock();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the managed dialog for an id passed to showDialog. 15 offers buying or continuing. 17
	 * is the non-cancelable no-network notice, whose only button closes the activity. 18 is the
	 * non-cancelable unlicensed notice, whose only button opens the store page. Any other id
	 * returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 15:
				{
					dialog = new AlertDialog.Builder(IClickr.this)
							.setTitle("i-Clickr Lite")
							.setMessage(R.string.demo_msg)
							.setPositiveButton("Buy i-Clickr",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											// showMarket finishes the activity after launching the
											// store, so this choice also leaves the screen.
											showMarket();
										}
									})
							.setNegativeButton("Continue",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											showConnectView();
										}
									})
							.create();
				}
				break;
			case 17:
				{
					dialog = new AlertDialog.Builder(IClickr.this)
							.setTitle("i-Clickr")
							.setMessage("i-Clickr requires network connection.  Please turn on Wi-Fi and/or 3G and try it again.")
							.setPositiveButton("Exit",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											finish();
										}
									})
							.setCancelable(false)
							.create();
				}
				break;
			case 18:
				{
					dialog = new AlertDialog.Builder(IClickr.this)
							.setTitle("i-Clickr")
							.setMessage("Your version of i-Clickr is not licensed.  Please support the app by purchasing the license.")
							.setPositiveButton("Buy i-Clickr", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									dialog.dismiss();
									showMarket();
								}
							})
							.setCancelable(false)
							.create();
				}
				break;

		default:
			break;
		}
		return dialog;
	}

	/**
	 * Starts AppStartView and then finishes this activity, so going back from the connection
	 * screen does not return here.
	 */
	private void showConnectView() {
		Intent intent = new Intent();
		intent.setClass(IClickr.this, AppStartView.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Opens the paid package's store details page through a market: URI. If no app can handle it,
	 * the exception is only logged. The activity finishes either way.
	 */
	public void showMarket() {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			String url = "market://details?id=com.calretra.iclickrpaid2";
			i.setData(Uri.parse(url));
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}

		finish();
	}

	private PowerManager.WakeLock wakeLock;

	/**
	 * Creates and acquires a new lock only while the field is null, so repeated resumes do not
	 * stack locks. The lock is tagged with the class name. On any failure the field is reset to
	 * null, so a later resume tries again.
	 */
	private void acquireWakeLock() {
		try {
			if(wakeLock == null)
			{
				PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getCanonicalName());
				wakeLock.acquire();
			}
		} catch (Exception e) {
			e.printStackTrace();
			wakeLock = null;
		}
	}

	/**
	 * Releases only a lock that is still held, then clears the field so acquireWakeLock creates a
	 * fresh one on the next resume.
	 */
	private void releaseWakeLock() {
		if(wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Last step of a licence check. It hides the progress spinner, then forwards to the connection
	 * screen when allowed. When not allowed it picks a dialog by connectivity: 18 with a connected
	 * network, 17 without one. The work is posted through mHandler instead of running inline.
	 */
	private void finishLicenseCheck(final boolean allow) {
		mHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				if(!allow) {
					ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo info = connMgr.getActiveNetworkInfo();
					// getActiveNetworkInfo returns null when no network is active, which is
					// handled the same as a network that is not connected.
					if(info != null && info.isConnected())
						showDialog(18);
					else
						showDialog(17);
				} else {
					showConnectView();
				}
			}
		});
	}

	/**
	 * Each callback returns early if the activity is already finishing, so no dialog or navigation
	 * is started on a closing activity.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		public void allow() {
			if (isFinishing()) {
				return;
			}

			Log.i( "Licenser", "allow" );

			// Records reg as true in mSettings before forwarding.
			mSettings.edit().putBoolean("reg", true).commit();
			finishLicenseCheck(true);
		}

		public void dontAllow() {
			if (isFinishing()) {
				return;
			}

			Log.i( "Licenser", "dontAllow" );

			finishLicenseCheck(false);
		}

		public void applicationError(ApplicationErrorCode errorCode) {
			if (isFinishing()) {
				return;
			}

			Log.i( "Licenser", "applicationError" );

			// name() gives the enum constant's identifier, so the message is "Licensing error code
			// " followed by that identifier. The error is then handled like a denial.
			String result = String.format("Licensing error code %s", errorCode.name());
			showAlarm(IClickr.this,result);
			finishLicenseCheck(false);
		}
	}
}
