/*
 * Screen for choosing the click sound. It builds one radio button for no sound plus four numbered
 * sounds, checks the one saved in preferences, and on each tap saves the choice at once and plays
 * it. Because every tap is already committed, the Done button only closes the screen.
 */
package com.calretra.iclickr2.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.util.Constants;
import com.calretra.iclickr2.util.SoundUtil;

import java.util.ArrayList;
import java.util.Locale;

public class ClickSoundView extends AbstractView {
	private RadioGroup radioGroup;
	private ArrayList<RadioButton> radioButtonList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.click_sound_view);
		
		radioGroup = (RadioGroup) findViewById(R.id.ClickSoundRadioGroup);
		radioButtonList = new ArrayList<RadioButton>();
		
		RadioButton rb = new RadioButton(this);
		rb.setText(R.string.click_sound_view_none);
		rb.setOnClickListener(radioListener);
		// Each button's tag equals its position in radioButtonList, so 0 means no sound and 1 to 4
		// are the sounds.
		rb.setTag(0);
		radioGroup.addView(rb);
		radioButtonList.add(rb);
		
		for (int i=0;i<4;i++) {
			rb = new RadioButton(this);
			rb.setText(String.format(Locale.US, "%s %d", getResources().getString(R.string.click_sound_desc), i+1));
			rb.setTag(new Integer(i+1));
			rb.setOnClickListener(radioListener);
			radioGroup.addView(rb);
			radioButtonList.add(rb);
		}
		
		// The saved value indexes radioButtonList directly, so it must lie in 0 to 4. With nothing
		// saved, the default 1 checks the first sound.
		int soundIdx = mSettings.getInt(Constants.CLICK_SOUND_IDX, 1);
		radioButtonList.get(soundIdx).setChecked(true);
        
		Button button = (Button) findViewById(R.id.ButtonDone);		
		button.setOnClickListener(doneClickListener);
	}
	
	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener radioListener = new View.OnClickListener() {
		public void onClick(View v) {
			Integer idx = (Integer) v.getTag();
			
			mSettings.edit().putInt(Constants.CLICK_SOUND_IDX, idx).commit();
			

			// Tag 0 is the none option, so that choice is stored but nothing plays.
			if (idx > 0) {
				SoundUtil.play(ClickSoundView.this, idx);
			}
		}
	};
}
