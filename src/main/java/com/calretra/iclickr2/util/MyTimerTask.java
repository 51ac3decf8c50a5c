/*
 * Timer task, scheduled by LiveScreenUpdateUtil, that counts requests left waiting too long and
 * then either sends the request again or stops the timer.
 */
package com.calretra.iclickr2.util;

import java.util.Date;
import java.util.TimerTask;

class MyTimerTask extends TimerTask 
{
	public LiveScreenUpdateUtil mUtil;
	
	public MyTimerTask(LiveScreenUpdateUtil util)
	{
		mUtil = util;
	}
	
	public void run() 
	{
		Date curDt = new Date();
		double diff = ((double)curDt.getTime() - (double)mUtil.mLastReqDt.getTime()) / 1000.0;
		// With the default limit of 1, the first overdue check raises the count to 1, which is not
		// below 1, so the timer stops instead of resending.
		if(diff > mUtil.mTimerPeroid)
		{
			mUtil.mNumberOfMissedResponse ++;
			if(mUtil.mNumberOfMissedResponse < mUtil.mMaxNumberOfMissedResponse)
				mUtil.SendRequest();
			else
				mUtil.StopTimer();
		}
	}
}
