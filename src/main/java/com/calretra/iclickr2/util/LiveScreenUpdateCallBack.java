/*
 * Single callback that LiveScreenUpdateUtil calls to send each screen-capture request.
 */
package com.calretra.iclickr2.util;

public interface LiveScreenUpdateCallBack 
{
	public void SendScreenCapRequest();
}
