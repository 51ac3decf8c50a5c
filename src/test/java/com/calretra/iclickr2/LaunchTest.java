/*
 * Checks start-up from the launcher. The package exposes two launcher entries. The IClickr entry
 * starts AppStartView and finishes itself. AppStartView opens on the Connection tab, and its two
 * tabs point at ConnectView and RecordingListView.
 */
package com.calretra.iclickr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.calretra.iclickr2.view.AppStartView;
import com.calretra.iclickr2.view.ConnectView;
import com.calretra.iclickr2.view.RecordingListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Job 1: the launcher entry forwards to the two-tab start screen. */
	@Test
	public void launcherIntentOpensConnectionAndRecordingsTabs() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.calretra.iclickr2");
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
		// The launcher query is limited to this package and must find exactly two activities.
		assertEquals(2, entries.size());

		// The launcher activity forwards at once: the started intent names AppStartView and the
		// first activity is finishing.
		Activity first = Robolectric.buildActivity(IClickr.class, launch).setup().get();
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(AppStartView.class.getName(), next.getComponent().getClassName());
		assertTrue(first.isFinishing());

		AppStartView start = Robolectric.buildActivity(AppStartView.class, next).setup().get();
		ShadowTabHost tabs = shadowOf(start.getTabHost());
		assertEquals("Connection", start.getTabHost().getCurrentTabTag());
		// The tab specs are looked up by tag, and their content intents name the activity each tab
		// hosts.
		assertEquals(ConnectView.class.getName(), shadowOf(tabs.getSpecByTag("Connection")).getContentAsIntent().getComponent().getClassName());
		assertEquals(RecordingListView.class.getName(), shadowOf(tabs.getSpecByTag("Recordings")).getContentAsIntent().getComponent().getClassName());
	}
}
