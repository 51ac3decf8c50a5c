/*
 * Keeps recent log messages in memory, each stamped with time, type and calling thread, and echoes
 * each one to the Android log under the queue's tag. Entries are appended at the tail, with the
 * oldest dropped past the cap, and can be read back as the live list or as one text block.
 */
package com.calretra.CalretraLib.utils;

import android.util.Log;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class LogQueue
{
    private LinkedList<LogQueueItem> mQueue;
    private int mMaxQueueSize = 512;
    private String mTag = "LogQueue";

    public LogQueue(String tag)
    {
        mTag = tag;
        mQueue = new LinkedList<LogQueueItem>();
    }
    
    public void enqueue(final String message, final LogQueueItem.LogQueueItemType type)
    {
        LogQueueItem item = new LogQueueItem() {{
            mMessage = message;
            mDt = new Date();
            mType = type;
            mThreadId = Thread.currentThread().getId();
        }};
        
        mQueue.add(item);
        Log.d(mTag, item.toString());

        // Trimming after the add keeps at most 512 entries, so the 513th enqueue removes the first
        // one.
        if (mQueue.size() > mMaxQueueSize)
            mQueue.removeFirst();
    }

    public Queue<LogQueueItem> getMessageQueue()
    {
        return(mQueue);
    }

    public String getMessageAsText()
    {
        String retStr = "";
        int i;

        for (i = 0; i < mQueue.size(); i++)
        {
            LogQueueItem item = mQueue.get(i);

            if (item != null)
                retStr = String.format("%s%s\n", retStr, item.toString());
        }

        return (retStr);
    }

    public void clearQueue()
    {
        // Replaces the list rather than emptying it, so a queue obtained earlier from
        // getMessageQueue keeps its old items.
        mQueue = new LinkedList<LogQueueItem>();
    }
}
