/*
 * Holds an hour and minute pair in public fields without validation.
 */
package com.calretra.iclickr2.data;

public class TimerInfo
{
	public int hour;
	public int minute;
	
	public TimerInfo(int h, int m)
	{
		hour = h;
		minute = m;
	}
}
