/*
 * Static string helpers that split a list of paths, take the last path component, and check a
 * dotted IPv4 address.
 */
package com.calretra.iclickr2.util;

import java.util.regex.Pattern;

public class CommonUtils 
{
	public static String[] getFilePaths(String str)
	{
		String[] filePaths = null;
		if(str != null && !str.trim().equals(""))
		{
			// Splits on each run of three characters, each one '/' or '^', so "a^^^b" gives
			// ["a","b"]; carriage returns are then stripped from each part, and null or blank
			// input gives an empty array.
			Pattern p = Pattern.compile("[/^]{3}");
			filePaths = p.split(str);
			for (int i=0; i < filePaths.length; i++)
			{
				filePaths[i] = filePaths[i].replaceAll("\r","");
			}
		}
		else
			filePaths = new String[0];
		return filePaths;
	}
	

	public static String getFileName(String str)
	{
		String fileName = "";
		if(str != null && !str.trim().equals(""))
		{
			// A backslash takes priority over a slash: "C:\dir\a.ppt" gives "a.ppt", while input
			// with no separator at all gives "".
			int index = str.lastIndexOf("\\");
			if(index < 0)
				index = str.lastIndexOf("/");
			if(index >= 0)
				fileName = str.substring(index+1);
		}
		
		return fileName.replaceAll("\r","");
	}
	
	public static boolean checkIp(String ip)
	{
		 boolean valid=false;
		 String []temps=ip.split("[.]");
		 if(temps.length==4)
		 {
			 for(int i=0; i< temps.length; i++)
			 {
				 try
				 {
					 int iTemp=Integer.parseInt(temps[i]);
					 if(iTemp>=0&&iTemp<=255)
					 {
					 }
					 else
						 return valid;
				 }
				 catch(NumberFormatException e)
				 {
					 return valid;
				 }
			 }
			 
			 valid=true;
		 }
		 return valid;
	}	
}
