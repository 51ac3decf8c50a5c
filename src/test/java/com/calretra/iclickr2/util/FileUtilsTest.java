/*
 * Round-trips text and Properties through FileUtils in the app's private storage, covering
 * overwrite, missing files and the count of open file descriptors. It also checks that
 * ResourceUtils returns a raw resource with its line breaks removed.
 */
package com.calretra.iclickr2.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import com.calretra.iclickr2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
	/** Job 19: private text and properties files round-trip (non-ASCII text too); missing files give "" and empty; settings files are closed. */
	@Test
	public void privateFilesRoundTrip() {
		Context context = RuntimeEnvironment.getApplication();
		FileUtils.write(context, "note.txt", "Grüße\nzwei");
		assertEquals("Grüße\nzwei", FileUtils.read(context, "note.txt"));
		FileUtils.write(context, "note.txt", "x");
		assertEquals("x", FileUtils.read(context, "note.txt"));
		// A missing text file reads as "", and a missing properties file loads as empty.
		assertEquals("", FileUtils.read(context, "missing.txt"));
		Properties profile = new Properties();
		profile.setProperty("fontSize", "18");
		profile.setProperty("sound", "click2");
		assertTrue(FileUtils.store(context, "profile", profile));
		assertEquals(profile, FileUtils.load(context, "profile"));
		assertTrue(FileUtils.load(context, "missing").isEmpty());
		// Counts this process's open descriptors in /proc/self/fd. Fifty store-and-load pairs that
		// left files open would add at least 50, far above the allowed 10.
		int open = new java.io.File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) {
			FileUtils.store(context, "profile", profile);
			FileUtils.load(context, "profile");
		}
		assertTrue(new java.io.File("/proc/self/fd").list().length < open + 10);
	}

	/** Job 19: a raw resource is read whole, its lines joined. */
	@Test
	public void rawResourceIsRead() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		byte[] bytes = Files.readAllBytes(Paths.get("src/main/res/raw/click0.wav"));
		// The expected value is the raw file decoded with the default charset, with every \r\n, \r
		// or \n removed.
		String text = new String(bytes, Charset.defaultCharset()).replaceAll("\r\n|\r|\n", "");
		assertEquals(text, ResourceUtils.loadResToString(R.raw.click0, activity));
		activity.finish();
	}
}
