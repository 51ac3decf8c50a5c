/*
 * Thin wrappers over android.util.Log that tag every debug and error entry "i-Clickr"; the
 * Exception overloads log the message together with the stack trace.
 */
package com.calretra.iclickr2.util;

import android.util.Log;

public class MyLog 
{
	public static String TAG = "i-Clickr";
	
	public static void debug(String message)
	{
		Log.d(TAG, message);
	}
	
	public static void debug(Exception e)
	{
		Log.d(TAG, e.getMessage(), e);
	}
	
	public static void error(String message)
	{
		Log.e(TAG, message);
	}
	
	public static void error(Exception e)
	{
		Log.e(TAG, e.getMessage(), e);
	}
}
