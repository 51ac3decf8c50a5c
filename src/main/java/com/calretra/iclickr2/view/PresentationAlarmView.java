/*
 * Asks for a presentation timer as hours and minutes on a 24-hour TimePicker starting at 0:00, and
 * for whether to record audio. It shows two caller-supplied strings from the "arg1" and "arg2"
 * extras. Picker changes are mirrored into timerHour and timerMinute. Dismiss returns these as
 * "ret1" and "ret2", along with the toggle state as "startRecording", with RESULT_OK. Both the
 * Start button and the back key go through Dismiss, so the caller always gets a result.
 */
package com.calretra.iclickr2.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.util.AudioRecorder;

public class PresentationAlarmView extends AbstractView {
	private TimePicker timePicker;
	private int timerMinute;
	private int timerHour;
	private TextView titleTextView;
	private TextView pageTextView;
	private ToggleButton mToggleButtonRecording;

	private View.OnClickListener recordToggleClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The alert is only shown when the toggle has just been turned on and AudioRecorder
			// reports that recording is not possible.
			if (mToggleButtonRecording.isChecked()) {
				if (!AudioRecorder.CanRecord()) {
					AlertDialog.Builder dlgAlert = new AlertDialog.Builder(PresentationAlarmView.this);
					dlgAlert.setMessage("Presentation recording requires an external storage (such as SD card).");
					dlgAlert.setTitle("External Storage Not Found");
					dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Unchecking here keeps "startRecording" false when recording is
							// unavailable.
							mToggleButtonRecording.setChecked(false);
						}
					});
					// The dialog cannot be cancelled, so the user must press OK, and OK is what
					// clears the toggle.
					dlgAlert.setCancelable(false);
					AlertDialog alertDialog = dlgAlert.create();
					alertDialog.show();
				}
			}
		}

	};

	private View.OnClickListener startClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presentation_alarm_view);

		final Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		//
		// Setup the time picker
		//
		timePicker = (TimePicker) findViewById(R.id.TimePicker01);
		timePicker.setIs24HourView(true);
		timerMinute = 0;
		timerHour = 0;
		timePicker.setCurrentHour(timerHour);
		timePicker.setCurrentMinute(timerMinute);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Dismiss reads the time only from these fields, so without this listener it would
				// always return 0:00.
				timerHour = hourOfDay;
				timerMinute = minute;
			}
		});

		titleTextView = (TextView) findViewById(R.id.TextViewSelectFileName);
		titleTextView.setText(bundle.getString("arg1"));
		pageTextView = (TextView) findViewById(R.id.TextViewSlides);
		pageTextView.setText(bundle.getString("arg2"));
		Button button = (Button) findViewById(R.id.ButtonStart);
		button.setOnClickListener(startClickListener);

		mToggleButtonRecording = (ToggleButton) findViewById(R.id.ToggleButtonRecording);
		// The toggle starts checked exactly when recording is currently possible.
		mToggleButtonRecording.setChecked(AudioRecorder.CanRecord());
		mToggleButtonRecording.setOnClickListener(recordToggleClickListener);

	}

	@Override
	public void onBackPressed() {
		// Back returns the chosen values with RESULT_OK, the same as Start, instead of the default
		// cancel.
		Dismiss();
	}

	private void Dismiss() {
		final Intent intent = getIntent();
		final Bundle bundle = new Bundle();
		bundle.putInt("ret1", timerHour);
		bundle.putInt("ret2", timerMinute);
		bundle.putBoolean("startRecording", mToggleButtonRecording.isChecked());
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
}
