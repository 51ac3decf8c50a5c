/*
 * Reads a raw resource of the given activity line by line into one string; read errors are logged
 * and the text read so far is returned.
 */
package com.calretra.iclickr2.util;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceUtils {
	public static String loadResToString(int resid, Activity a) {
		StringBuffer sb = new StringBuffer();
		InputStream is = a.getResources().openRawResource(resid);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		try {
			String temp;
			while ((temp = br.readLine()) != null) {
				// readLine drops line terminators and none are added back, so lines are joined
				// with no separator.
				sb.append(temp);
			}
		} catch (IOException e) {
			MyLog.error(e);
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				MyLog.error(e);
			}
		}
		return sb.toString();
	}
}
