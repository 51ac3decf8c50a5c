package com.calretra.iclickr2.util;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NetworkThreadTest {
	/** Job 7: an empty line before a command is skipped and the buffered command read. */
	@Test
	public void readLineSkipsEmptyLine() throws Exception {
		// commandLoop is overridden to do nothing, so only readLine is exercised.
		NetworkThread thread = new NetworkThread(null, null) {
			@Override
			public void commandLoop() {
			}
		};
		// The static stream is shared by all instances, so it is set back to null afterwards.
		NetworkThread.is = new ByteArrayInputStream("\nREADY, 3, 1, Demo\n".getBytes("UTF-8"));
		assertEquals("READY, 3, 1, Demo", thread.readLine());
		NetworkThread.is = null;
	}

	/** Job 7: live screen updates send no request once the timer is stopped, even for a late response. */
	@Test
	public void liveScreenRequestsEndWithTimer() throws Exception {
		final AtomicInteger requests = new AtomicInteger();
		LiveScreenUpdateUtil util = new LiveScreenUpdateUtil(new LiveScreenUpdateCallBack() {
			@Override
			public void SendScreenCapRequest() {
				requests.incrementAndGet();
			}
		});
		// With no minimum delay, a request becomes due at once.
		util.mMinCallDelay = 0;
		util.StartTimer();
		util.StopTimer();
		util.ReceiveResponse();
		// StartTimer sends one request. After StopTimer, the late response must add none. The 300
		// ms sleep gives any paced send time to happen.
		Thread.sleep(300);
		assertEquals(1, requests.get());
	}
}
