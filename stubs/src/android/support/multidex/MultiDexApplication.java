/*
 * Stand-in for the support library's MultiDexApplication, which no registry here serves: a plain
 * Application that installs MultiDex (a no-op, see MultiDex).
 */
package android.support.multidex;

import android.app.Application;
import android.content.Context;

public class MultiDexApplication extends Application {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
