/*
 * Collects an hour and minute plus a recording choice, and passes them to
 * MainActivity.PresentationViewResult when the dialog is dismissed. The two-argument constructor
 * supplies the two lines of text shown beside the time picker. The picker's listener keeps
 * mTimerHour and mTimerMinute current. The recording toggle starts checked only when
 * AudioRecorder.CanRecord reports true. The Start button only dismisses, so onDismiss is where the
 * result is delivered.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iclickr2.util.AudioRecorder;

@SuppressLint("ValidFragment")
public class PresentationAlarmDialogFragment extends DialogFragment {
	private View mContentView = null;
	private MainActivity mParentActivity = null;
	private ToggleButton mToggleButtonRecording;
	/**
	 * Both fields reset to 0:00 each time the view is built, change with every picker change, and
	 * are what onDismiss reports.
	 */
	private int mTimerHour, mTimerMinute;
	private String mLine1Text;
	private String mLine2Text;

	public PresentationAlarmDialogFragment(){
		
	}
	
	/**
	 * The two texts fill the TextViewSelectFileName and TextViewSlides labels in onCreateView.
	 */
	public PresentationAlarmDialogFragment(String line1Text, String line2Text)
	{
		this.mLine1Text = line1Text;
		this.mLine2Text = line2Text;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.presentation_alarm_view,
				container, false);
		mParentActivity = (MainActivity) getActivity();
		getDialog().setTitle("Presentation Alarm");
		TimePicker timePicker = (TimePicker) mContentView
				.findViewById(R.id.TimePicker01);
		// In 24-hour mode the hour passed on ranges from 0 to 23 and has no AM/PM switch.
		timePicker.setIs24HourView(true);
		mTimerMinute = 0;
		mTimerHour = 0;
		timePicker.setCurrentHour(mTimerHour);
		timePicker.setCurrentMinute(mTimerMinute);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				mTimerHour = hourOfDay;
				mTimerMinute = minute;
			}
		});

		TextView titleTextView = (TextView) mContentView
				.findViewById(R.id.TextViewSelectFileName);
		titleTextView.setText(this.mLine1Text);

		TextView pageTextView = (TextView) mContentView
				.findViewById(R.id.TextViewSlides);
		pageTextView.setText(this.mLine2Text);

		Button button = (Button) mContentView.findViewById(R.id.ButtonStart);
		button.setOnClickListener(startClickListener);

		mToggleButtonRecording = (ToggleButton) mContentView
				.findViewById(R.id.ToggleButtonRecording);
		// The toggle is pre-checked only when recording is possible, so by default the result asks
		// for recording whenever it can.
		mToggleButtonRecording.setChecked(AudioRecorder.CanRecord());
		mToggleButtonRecording.setOnClickListener(recordToggleClickListener);

		return mContentView;
	}

	/**
	 * Reacts only when the toggle has just been turned on. If recording is impossible, an alert
	 * explains that external storage is needed, and its OK button unchecks the toggle so that
	 * onDismiss reports false. Turning the toggle off needs no check.
	 */
	private View.OnClickListener recordToggleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mToggleButtonRecording.isChecked() == true) {
				if (AudioRecorder.CanRecord() == false){
					AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(mParentActivity);
					dlgAlert.setMessage("Presentation recording requires an external storage (such as SD card).");
					dlgAlert.setTitle("External Storage Not Found");
					dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
							mToggleButtonRecording.setChecked(false);	
						}
					});
					// Not cancelable, so the alert can only be closed with OK, which is the button
					// that resets the toggle.
					dlgAlert.setCancelable(false);
					dlgAlert.create().show();
				}
			}
		}
	};

	private View.OnClickListener startClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Runs for every way the dialog closes, including cancel, so the picked time and toggle state
	 * are reported even when Start was not pressed.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		mParentActivity.PresentationViewResult(mTimerHour, mTimerMinute,
				mToggleButtonRecording.isChecked());
	}
}
