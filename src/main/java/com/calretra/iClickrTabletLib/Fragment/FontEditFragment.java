/*
 * Lets the user pick the font size and colour, which it reads from and writes to the parent
 * activity's mSettings, with a sample text view previewing both. The size slider applies and saves
 * a size only when the finger lifts, the colour spinner applies and saves on each selection, and
 * the done button closes the dialog. The listeners are attached before the stored values are
 * pushed into the slider and spinner.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iclickr2.ui.ColorListAdapter;
import com.calretra.iclickr2.ui.HorizontalSlider;
import com.calretra.iclickr2.ui.OnProgressChangeListener;
import com.calretra.iclickr2.util.Constants;

public class FontEditFragment extends DialogFragment {

	private View mContentView = null;
	private MainActivity mParentActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NORMAL, theme = 0;
		theme = android.R.style.Theme_Holo_DialogWhenLarge;
		setStyle(style, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		mContentView = inflater.inflate(R.layout.font_view, container, false);

		mParentActivity = (MainActivity) getActivity();

		getDialog().setTitle(R.string.font_view_title);

		// Falls back to 16 when no size has been stored yet.
		final int fontSize = mParentActivity.mSettings.getInt(Constants.FONT_SIZE, 16);
		int currentFontColor = mParentActivity.mSettings.getInt(Constants.FONT_COLOR, 0);
		// A stored index outside FONT_COLORS, such as one equal to its length, falls back to 0, so
		// the lookup just below cannot go out of bounds.
		if (currentFontColor < 0 || currentFontColor >= Constants.FONT_COLORS.length) {
			currentFontColor = 0;
		}

		Button button = (Button) mContentView.findViewById(R.id.ButtonDone);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		final TextView tvSample = (TextView) mContentView.findViewById(R.id.TextViewSample);
		tvSample.setTextColor(getResources().getColor(Constants.FONT_COLORS[currentFontColor]));
		tvSample.setTextSize(fontSize);

		final HorizontalSlider sliderFontSize = (HorizontalSlider) mContentView.findViewById(R.id.SliderFontSize);
		sliderFontSize.setOnProgressChangeListener(new OnProgressChangeListener() {
			@Override
			public void onProgressChanged(View v, int progress) {
			}
		});
		// The size is applied and saved only once the finger is lifted
		sliderFontSize.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && v.getId() == R.id.SliderFontSize) {
					// Slider progress is an offset from FONT_SIZE_BASE.
					int size = sliderFontSize.getProgress() + Constants.FONT_SIZE_BASE;
					tvSample.setTextSize(size);
			    	// commit writes the preference straight away, so the new size is stored before
			    	// the dialog can be dismissed.
			    	mParentActivity.mSettings.edit().putInt(Constants.FONT_SIZE, size).commit();					
				}
				// Returning false leaves the event to the slider itself, so dragging still moves
				// it.
				return false;
			}
		});
		// Inverse of the touch mapping: a stored size of FONT_SIZE_BASE + 4 puts the slider at
		// progress 4.
		sliderFontSize.setProgress(fontSize - Constants.FONT_SIZE_BASE);
		
		final Spinner spinner = (Spinner) mContentView.findViewById(R.id.Spinner01);
		ColorListAdapter adapter = new ColorListAdapter(mParentActivity);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				// The list position is saved as is and later read back as an index into
				// FONT_COLORS, so the adapter's rows and that array must line up.
				int index = spinner.getSelectedItemPosition();
				mParentActivity.mSettings.edit().putInt(Constants.FONT_COLOR, index).commit();
				int color = getResources().getColor(Constants.FONT_COLORS[index]);
				tvSample.setTextColor(color);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// Starts the spinner on the stored (or clamped) colour.
		spinner.setSelection(currentFontColor);

		return mContentView;
	}
}
