package com.calretra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calretra.iclickr2.util.Constants;
import com.calretra.stubs.HostStandIn;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests that talk to the host stand-in: starts it on 127.0.0.1 with the sample
 * presentations and points the app's port at it; runs the main looper until a condition holds.
 */
public final class TestHost {
	/**
	 * The path is relative, so tests must run from the project root.
	 */
	public static final File PRESENTATIONS = new File("src/test/resources/presentations");

	private TestHost() {
	}

	/** Starts the stand-in on a free port of 127.0.0.1 and sets the app's port to it. */
	public static HostStandIn start(boolean mac) throws Exception {
		HostStandIn host = new HostStandIn(PRESENTATIONS, mac);
		// Port 0 picks a free port. PORT is static, so every later connection in this process goes
		// here.
		Constants.PORT = host.start(0);
		return host;
	}

	/** Idles the main looper (work posted by the app's network threads) until cond holds. */
	public static void idleUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Idling comes before the check, so cond runs at least once even with a zero timeout.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not reached in " + timeoutMs + " ms");
			// The pause lets the network threads make progress before the next pass.
			Thread.sleep(20);
		}
	}
}
