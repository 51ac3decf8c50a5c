package com.calretra.iclickr2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.calretra.CalretraLib.Services.BonjourDiscoverService;

import org.robolectric.Robolectric;

/**
 * The app under Robolectric, which does not start a bound service itself: the Bonjour service is
 * created here and its binder handed to the app's bindService, as the platform would.
 */
public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		BonjourDiscoverService service = Robolectric.setupService(BonjourDiscoverService.class);
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, BonjourDiscoverService.class), service.onBind(null));
		super.onCreate();
	}
}
