/*
 * Records microphone audio to an MPEG-4 file with AAC encoding through one MediaRecorder held in a
 * field. When a live recorder stops cleanly and a Context is given, it saves a Recording row
 * holding the slide's file name, the output path and the stop time. The SlideInfo overload builds
 * a path under the public podcasts directory and passes it to the path overload. The path overload
 * first stops any recording in progress without saving it. mIsRecording becomes true only after
 * start() succeeds, and it is cleared whenever a live recorder is stopped.
 */
package com.calretra.iclickr2.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import com.calretra.iclickr2.data.DatabaseHandler;
import com.calretra.iclickr2.data.Recording;
import com.calretra.iclickr2.data.SlideInfo;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecorder 
{
	private MediaRecorder mRecorder = null;
	private String mFileName = null;
	private SlideInfo mSlideInfo = null;
	public boolean mIsRecording = false;
	
	/**
	 * Returns true only when the storage state equals MEDIA_MOUNTED; any other state, such as
	 * read-only, gives false.
	 */
	public static boolean CanRecord()
    {
    	String state = android.os.Environment.getExternalStorageState();
    	if(state.compareTo(android.os.Environment.MEDIA_MOUNTED) == 0)
    		return true;
    	return false;
    }
	
	public void StartRecording(SlideInfo slideInfo)
	{
		mSlideInfo = slideInfo;
		String fileName = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
		
		Format formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = formatter.format(new Date());
		// The name is the trimmed slide file name, a dot, a 14-digit timestamp and ".mp4", so
		// recordings of the same slide started in different seconds get different files.
		fileName += ("/" + slideInfo.getFileName().trim() + "." + s + ".mp4");
		StartRecording(fileName);
	}
	
	public void StartRecording(String outFileName)
	{
		// Passing null skips the database save, so a recording cut short by a new one is released
		// but never stored.
		this.StopRecording(null);
		
		mFileName = outFileName;
		
		mRecorder = new MediaRecorder();
        // MediaRecorder needs the audio source set before the output format, and the output file
        // and encoder after the format, all before prepare().
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try 
        {
            mRecorder.prepare();
            mRecorder.start();
            mIsRecording = true;
        } 
        catch (Exception e) 
        {
            // On failure the recorder is released and set to null, and mIsRecording stays false,
            // so a later StopRecording does nothing.
            MyLog.debug("prepare() failed");
            mRecorder.release();
            mRecorder = null;
        }
	}
	
	public void StopRecording(Context context)
	{
		if (mRecorder != null) 
		{
			boolean success = true;
			try 
			{
				// stop() can throw, for example when called very soon after start(); the recorder
				// is still released below and the save is skipped.
				mRecorder.stop();
			} 
			catch (Exception e) 
			{
				MyLog.debug("stop() failed");
				success = false;
			} 
			
			mRecorder.release();
			mRecorder = null;
			mIsRecording = false;
			
			// The row takes its name from mSlideInfo, which only the SlideInfo overload sets.
			if(success && context != null)
			{
				DatabaseHandler db = new DatabaseHandler(context);
				
				// Save the finished recording
		     	   Recording recording = new Recording();
		     	   recording.setPptName(mSlideInfo.getFileName());
		     	   recording.setReocrdingPath(mFileName);
		     	   long now = new java.util.Date().getTime();
		     	   recording.setTimeStamp(now);
		     	   db.addRecording(recording);
			}
        }
	}
}
