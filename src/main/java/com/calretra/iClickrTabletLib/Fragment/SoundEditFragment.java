/*
 * Shows a dialog of radio buttons for choosing the click sound: "None" plus four numbered sounds.
 * Clicking a button saves its index in the activity's mSettings under CLICK_SOUND_IDX and plays
 * the sound unless "None" was picked. The saved value also picks which button starts checked, and
 * Done only closes the dialog.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iclickr2.util.Constants;
import com.calretra.iclickr2.util.SoundUtil;

import java.util.ArrayList;
import java.util.List;

public class SoundEditFragment extends DialogFragment {
	
	private View mContentView = null;
	private MainActivity mParentActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_DialogWhenLarge);
	}
	
	private View.OnClickListener radioListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the button's index, 0 meaning none. It is committed on every click, so
			// nothing more needs saving when the dialog closes.
			Integer idx = (Integer) v.getTag();
			mParentActivity.mSettings.edit().putInt(Constants.CLICK_SOUND_IDX, idx).commit();
			if(idx>0){
				SoundUtil.play(mParentActivity, idx);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mContentView = inflater.inflate(R.layout.click_sound_view, container, false);
		mParentActivity = (MainActivity)getActivity();
		
		getDialog().setTitle(R.string.click_sound_view_title);
		
		RadioGroup radioGroup = (RadioGroup)mContentView.findViewById(R.id.ClickSoundRadioGroup);
		List<RadioButton> radioButtonList = new ArrayList<RadioButton>();
		
		// add None option
		RadioButton rb = new RadioButton(mParentActivity);
		rb.setText(R.string.click_sound_view_none);
		rb.setOnClickListener(radioListener);
		// Tag 0 sits at list position 0, and each numbered sound's tag equals its list position,
		// so a stored index can be used directly as a list index.
		rb.setTag(0);
		radioGroup.addView(rb);
		radioButtonList.add(rb);
		
		// add click sound1 to click sound 4
		for (int i=0; i<4; i++) {
			rb = new RadioButton(mParentActivity);
			// Labels read the description followed by 1 to 4.
			rb.setText( String.format("%s %d", getResources().getString(R.string.click_sound_desc), i+1) );
			rb.setTag(new Integer(i+1));
			rb.setOnClickListener(radioListener);
			radioGroup.addView(rb);	
			radioButtonList.add(rb);
		}
		
		// find current setting if any
		int soundIdx = mParentActivity.mSettings.getInt(Constants.CLICK_SOUND_IDX, 1);
		radioButtonList.get(soundIdx).setChecked(true);
		
		Button button = (Button)mContentView.findViewById(R.id.ButtonDone);
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only closes the dialog; the choice was already saved on click.
				dismiss();				
			}
		});

		
		return mContentView;
	}
}
