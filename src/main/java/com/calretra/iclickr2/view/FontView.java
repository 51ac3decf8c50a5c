/*
 * Shows a font settings screen with a live sample line, where the user picks a text size with a
 * slider and a colour with a spinner. The inherited mSettings preferences supply the starting
 * values in onCreate, and the same preferences receive each change. The slider shows the size
 * minus Constants.FONT_SIZE_BASE. The size is saved only when the finger lifts off the slider. The
 * colour index into Constants.FONT_COLORS is saved on each spinner selection, and the sample text
 * is restyled to match.
 */
package com.calretra.iclickr2.view;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.ui.ColorListAdapter;
import com.calretra.iclickr2.ui.HorizontalSlider;
import com.calretra.iclickr2.ui.OnProgressChangeListener;
import com.calretra.iclickr2.util.Constants;

public class FontView extends AbstractView {

	private Spinner spinner;

	private HorizontalSlider sliderFontSize;

	private TextView tvSample;

	private int fontSize;

	private int currentFontColor;

	//
	// GUI Event Handling
	//
	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private OnProgressChangeListener changeListener = new OnProgressChangeListener() {
		public void onProgressChanged(View v, int progress) {
			FontView.this.setProgress(progress);
		}
	};

	private View.OnTouchListener onSliderTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {

				// Only the font-size slider registers this listener, so this case is the only one
				// expected.
				switch (v.getId()) {
				case R.id.SliderFontSize:
					//
					// Change font size
					//
					fontSize = sliderFontSize.getProgress() + Constants.FONT_SIZE_BASE;
					tvSample.setTextSize(fontSize);
					// Writing only on ACTION_UP stores the final size once, rather than once for
					// each step of a drag.
					mSettings.edit().putInt(Constants.FONT_SIZE, fontSize).commit();
					break;
				}

			}

			// Returning false leaves the event unconsumed, so the slider still handles the touch
			// and moves its own thumb.
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.font_view);

		//
		// Retrieve settings
		//
		fontSize = mSettings.getInt(Constants.FONT_SIZE, 16);
		currentFontColor = mSettings.getInt(Constants.FONT_COLOR, 0);
		// An index outside FONT_COLORS falls back to 0, so the array lookups below cannot go out
		// of bounds.
		if (currentFontColor < 0 || currentFontColor >= Constants.FONT_COLORS.length)
			currentFontColor = 0;

		//
		// Initialize and setup GUIs
		//
		Button button = (Button) findViewById(R.id.ButtonDone);
		button.setOnClickListener(doneClickListener);

		sliderFontSize = (HorizontalSlider) findViewById(R.id.SliderFontSize);
		sliderFontSize.setOnProgressChangeListener(changeListener);
		sliderFontSize.setOnTouchListener(onSliderTouchListener);
		// This is the inverse of the mapping in the touch handler, so a stored size of
		// FONT_SIZE_BASE + 4 puts the slider at 4.
		sliderFontSize.setProgress(fontSize - Constants.FONT_SIZE_BASE);

		tvSample = (TextView) findViewById(R.id.TextViewSample);
		tvSample.setTextColor(getResources().getColor(Constants.FONT_COLORS[currentFontColor]));
		tvSample.setTextSize(fontSize);

		spinner = (Spinner) findViewById(R.id.Spinner01);
		ColorListAdapter adapter = new ColorListAdapter(this);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				final int newSelection = spinner.getSelectedItemPosition();
				mSettings.edit().putInt(Constants.FONT_COLOR, newSelection).commit();
				final int color = getResources().getColor(Constants.FONT_COLORS[newSelection]);
				tvSample.setTextColor(color);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The listener is attached first, so any selection callback this triggers stores the same
		// index and applies the same colour again.
		spinner.setSelection(currentFontColor);
	}
}
