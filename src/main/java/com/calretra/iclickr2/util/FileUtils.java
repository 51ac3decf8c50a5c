/*
 * Reads and writes files in the app's private storage through the Context, either as whole UTF-8
 * strings with read and write or as java.util.Properties with load and store. Each method catches
 * its I/O errors and logs them through MyLog instead of throwing. Callers therefore see an empty
 * string, an empty Properties, false or nothing, rather than an exception. Each opened stream is
 * closed in a finally block even when reading or writing fails.
 */
package com.calretra.iclickr2.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class FileUtils 
{
	/**
	 * Reads the file as UTF-8 text, as write stores it; returns "" on any error.
	 */
	static public String read(Context context, String filename) 
	{
		String result = "";
    	FileInputStream fis;
		try
		{
			fis = context.openFileInput(filename);
			
			ByteArrayOutputStream fileContent = new ByteArrayOutputStream(); 
		    int ch; 
		    try {
		    	// Bytes are collected first and decoded together, so a multi-byte UTF-8 character
		    	// is never split between two decodes.
		    	while( (ch = fis.read()) != -1) 
		    		fileContent.write(ch); 
		    } finally {
		    	fis.close();
		    }
			result = fileContent.toString("UTF-8");
		} 
		catch (FileNotFoundException e) 
		{
			MyLog.error(e);
		} 
		catch (IOException e) 
		{
			MyLog.error(e);
		} 
		return result;
	}
	
	public static void write(Context context, String filename, String sMessage)
	{
		try
		{
			// MODE_PRIVATE replaces any existing content rather than appending; a failure is only
			// logged, since write returns nothing.
			FileOutputStream fOut = context.openFileOutput(filename, Context.MODE_PRIVATE); 
	        
	        try {
	        	fOut.write(sMessage.getBytes("UTF-8")); 
	        	fOut.flush(); 
	        } finally {
	        	fOut.close();
	        }
		}
		catch (FileNotFoundException e) 
		{
			MyLog.error(e);
		}
		catch (IOException e) 
		{
			MyLog.error(e);
		}
	}
	
	static public Properties load( Context context, String filename)
	{
		Properties profile = new Properties();
		FileInputStream input;
		try
		{
			input = context.openFileInput(filename);
			// A missing file is logged as an error but still yields an empty Properties; a read
			// that fails partway keeps the keys parsed before the failure.
			try { profile.load(input); } finally { input.close(); }
		}
		catch (FileNotFoundException e)
		{
			MyLog.error(e);
			return profile;
		}
		catch (IOException e)
		{
			MyLog.error(e);
			return profile;
		}
		
		return profile;
	}
	
	static public boolean store(Context context, String filename, Properties profile)
	{
		FileOutputStream output;
		try
		{
			output = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// Properties.store writes "i-Clicker" as a comment line before the entries; true is
			// returned only if writing and closing both succeed, and the last catch turns any
			// other exception into false.
			try { profile.store(output, "i-Clicker"); } finally { output.close(); }
			return true;
		}
		catch (FileNotFoundException e)
		{
			MyLog.error(e);
			return false;
		}
		catch (IOException e)
		{
			MyLog.error(e);
			return false;
		}
		catch(Exception e)
		{
			MyLog.error(e);
			return false;
		}
	}
}
