/*
 * Holds one log entry, filled in by LogQueue, and renders it as a single line.
 */
package com.calretra.CalretraLib.utils;

import java.util.Date;

public class LogQueueItem
{
    public enum LogQueueItemType
    {
        LOGQUEUE_INFO,
        LOGQUEUE_ERROR
    }

    public long mThreadId;
    public Date mDt;
    public LogQueueItemType mType;
    public String mMessage;
    
	@Override
	public String toString()
	{
        // Produces, for example, "<date> thread 12: INFO message"; any type other than
        // LOGQUEUE_INFO prints as ERROR.
        String str = String.format("%s thread %d: %s %s", mDt.toString(), mThreadId, (mType == LogQueueItemType.LOGQUEUE_INFO) ? "INFO" : "ERROR", mMessage);
        
        return str;
	}
}
