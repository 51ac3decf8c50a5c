package com.calretra.iclickr2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.calretra.CalretraLib.Services.BonjourDiscoverService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The app under Robolectric, which does not start a bound service itself: the Bonjour service's
 * binder is handed to the app's bindService and the service created after the app's onCreate
 * asked for it, as the platform would.
 */
public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		ServiceController<BonjourDiscoverService> service = Robolectric.buildService(BonjourDiscoverService.class);
		// The binder is registered before super.onCreate because the app asks to bind during its
		// onCreate.
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, BonjourDiscoverService.class), service.get().onBind(null));
		super.onCreate();
		// The service is created only after the app has asked for it.
		service.create();
	}
}
