/*
 * Paces screen-capture requests. StartTimer sends one request at once and starts a Timer that runs
 * MyTimerTask every mTimerPeroid milliseconds to watch for missed responses. ReceiveResponse sends
 * the next request from a new thread, first waiting so that requests start at least mMinCallDelay
 * seconds apart. The chain ends once StopTimer sets mTimer to null. MyTimerTask reads and changes
 * the public fields directly.
 */
package com.calretra.iclickr2.util;

import java.util.Date;
import java.util.Timer;

public class LiveScreenUpdateUtil
{
	private LiveScreenUpdateCallBack mLiveScreenUpdateCallBack = null;
	
	public Date mLastReqDt = null;
	public volatile Timer mTimer = null;
	public int mTimerPeroid = 10; //millisecond
	public int mMinCallDelay = 2; //sec
	public int mMaxNumberOfMissedResponse = 1;
	public int mNumberOfMissedResponse = 0;
	public boolean mResponseReceived = false;
	
	public LiveScreenUpdateUtil(LiveScreenUpdateCallBack liveScreenUpdateCallBack)
	{
		mLiveScreenUpdateCallBack = liveScreenUpdateCallBack;
	}
	
	/**
	 * Synchronized with StopTimer so a start and a stop cannot interleave; the old timer is
	 * cancelled and the counters reset before the first request.
	 */
	public synchronized void StartTimer()
	{
		this.StopTimer();
		
		this.mNumberOfMissedResponse = 0;
		this.mResponseReceived = false;
		
		// The first request goes out before the Timer exists, so mLastReqDt is already set when
		// MyTimerTask first runs.
		this.SendRequest();
		
		mTimer = new Timer();
		
		MyTimerTask task = new MyTimerTask(this);
		mTimer.schedule(task, mTimerPeroid, mTimerPeroid);
	}
	
	public synchronized void StopTimer()
	{
		if(mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	public void SendRequest()
	{
		// Sets the time that both MyTimerTask and ReceiveResponse measure from.
		mLastReqDt = new Date();
		
		MyLog.debug("SendRequest()");
		
		this.mLiveScreenUpdateCallBack.SendScreenCapRequest();
	}
	
	public void ReceiveResponse()
	{
		mResponseReceived = true;
		
		final Date curDt = new Date();
		if(this.mLastReqDt != null)
		{
			final LiveScreenUpdateUtil o = this;
			// Example: a response 0.5 s after the request, with mMinCallDelay 2, makes the thread
			// sleep 1500 ms before the next request, while a response after 3 s sends at once.
			final double diff = ((double)curDt.getTime() - (double)mLastReqDt.getTime()) / 1000.0;
			Thread t = new Thread(new Runnable() {
		        public void run() {
		            // Keep at least mMinCallDelay seconds between requests
		            if(diff < mMinCallDelay)
		    		{
		            	try
		            	{
		            		Thread.sleep((long) ((mMinCallDelay - diff)*1000), 0);
		            	}
		            	catch(InterruptedException iex)
		            	{
							iex.printStackTrace();
		            	}
		    		}
		            // A stopped timer ends the chain of requests.
		            if (o.mTimer != null) o.SendRequest();
		        }
		    });
			t.start();
		}
	}
}
