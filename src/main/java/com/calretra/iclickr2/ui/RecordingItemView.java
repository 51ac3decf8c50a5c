/*
 * Reuses the connect_method_item_view layout to show a Recording: its name on the first line, its
 * timestamp as date and time on the second, and an audio icon. setRecording binds a recording and
 * keeps it for getRecording. setName and setDetail overwrite one line's text without changing the
 * stored recording.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.data.Recording;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordingItemView extends RelativeLayout {

	private TextView tvDescription;
	private TextView tvDetail;
	private ImageView imageView;
	private Recording mRecording;
	
	public RecordingItemView(Context context, Recording recording) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.connect_method_item_view, this);
		
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvDetail = (TextView) findViewById(R.id.tvDetail);
        imageView = (ImageView) findViewById(R.id.ImageView01);
        
        // This runs after the lookups because it writes to the views just found.
        setRecording(recording);
	}
	public void setRecording(Recording recording){
		mRecording = recording;
		tvDescription.setText(recording.getPptName());
		// Date takes milliseconds since the epoch, so getTimeStamp is read as that.
		Date recordingDt = new Date(recording.getTimeStamp());
		// "HH" is the 24-hour clock, so a morning and an evening time differ. The format uses
		// the default locale.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
		tvDetail.setText(dt.format(recordingDt));
		imageView.setImageResource(R.drawable.audio_icon);
       }
	/**
	 * Changes only the text shown, and getRecording still returns the recording set last.
	 */
	public void setName(String strName){
		
		tvDescription.setText(strName);
	}
	public void setDetail(String strDetail){
		
		tvDetail.setText(strDetail);
	}
	public Recording getRecording(){
		return mRecording;
	}

}
