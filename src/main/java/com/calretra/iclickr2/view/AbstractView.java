/*
 * Base activity that gives its subclasses the app's private preferences, opened into mSettings
 * during onCreate, and a single long toast. Subclasses must call super.onCreate before they read
 * mSettings.
 */
package com.calretra.iclickr2.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.calretra.iclickr2.util.Constants;

public class AbstractView extends Activity {
	public SharedPreferences mSettings;

	protected Toast mToast;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get preference file
		mSettings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
	}
	
	@Override 
	public void finish() {
		super.finish();
	}
	
	public void showAlarm(Context context, String massage) {
		// Cancelling the previous toast first makes a new message replace the old one instead of
		// waiting behind it.
		if (mToast != null)
			mToast.cancel();
		
		mToast = Toast.makeText(context, massage, Toast.LENGTH_LONG);
		mToast.show();
	}
	
	@Override 
    public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
    } 
}
