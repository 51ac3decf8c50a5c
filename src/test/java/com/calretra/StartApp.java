/*
 * Launches the app under Robolectric with native graphics and saves a picture of the first screen
 * the user works with. HostStandIn starts first and sets the app's port to its own. The launcher
 * intent then names the entry activity. On a tablet the code follows MainActivity to its
 * connection dialog fragment; on a phone it follows IClickr to its tab activity and then to the
 * activity of the current tab. The decor view, plus the dialog's own window on a tablet, is drawn
 * into one bitmap and written as a PNG.
 */
package com.calretra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iclickr2.IClickr;
import com.calretra.stubs.HostStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not part of the test run: the host stand-in on 127.0.0.1, the app
 * launched through its MAIN/LAUNCHER intent, a screenshot of the screen it reaches under target/.
 * With -Dstart=tablet, the tablet entry on a portrait tablet screen (800x1280).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		boolean tablet = "tablet".equals(System.getProperty("start"));
		// Qualifiers only take effect if they are set before any activity is built.
		if (tablet)
			RuntimeEnvironment.setQualifiers("sw800dp-w800dp-h1280dp-port");
		HostStandIn host = TestHost.start(false);
		System.out.println("host stand-in on 127.0.0.1:" + com.calretra.iclickr2.util.Constants.PORT);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String entry = (tablet ? MainActivity.class : IClickr.class).getName();
		// The class name is set only when the entry is among the resolved launcher activities.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0))
			if (info.activityInfo.name.equals(entry))
				launch.setClassName(info.activityInfo.packageName, entry);
		Activity activity = Robolectric.buildActivity(Class.forName(entry).asSubclass(Activity.class), launch).setup().get();
		View dialog = null;
		if (tablet) {
			// Runs the dialog fragment's pending commit so the lookup by tag finds it.
			activity.getFragmentManager().executePendingTransactions();
			Dialog d = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ConnectionDialogFragment")).getDialog();
			// The dialog draws in its own window, so its decor view is drawn separately below.
			dialog = d.getWindow().getDecorView();
		} else {
			// IClickr forwards to the tab screen; its first tab is the connection screen.
			Intent next = shadowOf(activity).getNextStartedActivity();
			Activity tabs = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			ShadowTabHost tabHost = shadowOf(((android.app.TabActivity) tabs).getTabHost());
			Intent tab = shadowOf(tabHost.getCurrentTabSpec()).getContentAsIntent();
			activity = Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup().get();
		}
		// The condition is already true, so this idles the main looper once and returns.
		TestHost.idleUntil(() -> true, 1000);

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			// Centres the dialog on the screen: with a root 800 wide and 1280 high, a dialog of
			// 600 by 400 is drawn from (100, 440).
			canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		File png = new File("target", tablet ? "start-tablet.png" : "start-phone.png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
		activity.finish();
		host.stop();
	}
}
