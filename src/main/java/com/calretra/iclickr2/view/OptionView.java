/*
 * Shows the options screen. Its Done and Clear Cache buttons both end the screen with RESULT_OK
 * and a "ret_clearCache" flag that tells the calling activity whether to clear its cache. Other
 * buttons open the font, click-sound and help screens on top of this one, or show an about
 * message. Four toggle buttons read their starting state from mSettings and write the new value
 * back as soon as they are clicked, so nothing is held until Done is pressed.
 */
package com.calretra.iclickr2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.util.Constants;

import java.util.Locale;

public class OptionView extends AbstractView {

	private ToggleButton blankToggleButton;

	private ToggleButton peekToggleButton;

	private ToggleButton preloadToggleButton;

	private ToggleButton animationToggleButton;

	//
	// GUI Event Handling
	//
	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The launching intent is reused as the result, so the caller gets its original extras
			// back along with ret_clearCache.
			final Intent intent = getIntent();

			final Bundle bundle = new Bundle();
			// False tells the caller to keep its cache. This is the only difference from the Clear
			// Cache handler below.
			bundle.putBoolean("ret_clearCache", false);
			intent.putExtras(bundle);

			setResult(RESULT_OK, intent);

			finish();
		}
	};

	private View.OnClickListener fontEditClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Intent intent = new Intent();
			// startActivity is used here, not startActivityForResult, so FontView saves its own
			// settings and returns nothing to this screen.
			intent.setClass(OptionView.this, FontView.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener soundEditClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Intent intent = new Intent();
			intent.setClass(OptionView.this, ClickSoundView.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener clearCacheClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Intent intent = getIntent();

			final Bundle bundle = new Bundle();
			// True asks the caller to clear its cache. The screen closes at once, with no
			// confirmation.
			bundle.putBoolean("ret_clearCache", true);
			intent.putExtras(bundle);

			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private View.OnClickListener howToClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Intent intent = new Intent();
			intent.setClass(OptionView.this, HelpView.class);
			// HelpView is handed the help page bundled in the app's assets through the "url"
			// extra.
			intent.putExtra("url", "file:///android_asset/Help.htm");
			startActivity(intent);
		}
	};

	private View.OnClickListener aboutClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showAlarm(OptionView.this,
					String.format(Locale.US, "i-Clickr %s Copyright 2014 Northwind Apps\nhttp://www.northwind.example",
							Constants.VERSION));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.option_view);

		//
		// Initialize and setup GUIs
		//
		Button button = (Button) findViewById(R.id.ButtonDone);
		button.setOnClickListener(doneClickListener);

		button = (Button) findViewById(R.id.ButtonFontEdit);
		button.setOnClickListener(fontEditClickListener);

		button = (Button) findViewById(R.id.ButtonSoundEdit);
		button.setOnClickListener(soundEditClickListener);

		button = (Button) findViewById(R.id.ButtonClearCache);
		button.setOnClickListener(clearCacheClickListener);

		button = (Button) findViewById(R.id.ButtonHowTo);
		button.setOnClickListener(howToClickListener);

		button = (Button) findViewById(R.id.ButtonAbout);
		button.setOnClickListener(aboutClickListener);

		// The blank-screen colour is stored as an int, not a boolean. When nothing has been saved
		// yet, the default of 1 makes the toggle start checked.
		int blankScreenColor = mSettings.getInt(Constants.BLANK_COLOR, 1);
		blankToggleButton = (ToggleButton) findViewById(R.id.BlankToggleButton);
		blankToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checked is stored as 1 and unchecked as 0, matching the test in setChecked
				// below.
				final int color = blankToggleButton.isChecked() ? 1 : 0;
				mSettings.edit().putInt(Constants.BLANK_COLOR, color).commit();
			}
		});
		// setChecked does not fire the OnClickListener, so restoring the saved state at startup
		// writes nothing back.
		blankToggleButton.setChecked(blankScreenColor == 1 ? true : false);

		boolean peekMode = mSettings.getBoolean(Constants.PEEK_MODE, false);
		peekToggleButton = (ToggleButton) findViewById(R.id.PeekModeToggleButton);
		peekToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSettings.edit().putBoolean(Constants.PEEK_MODE, peekToggleButton.isChecked()).commit();
			}
		});
		peekToggleButton.setChecked(peekMode);

		boolean preloadSlide = mSettings.getBoolean(Constants.PRELOAD_SLIDES, false);
		preloadToggleButton = (ToggleButton) findViewById(R.id.ProloadToggleButton);
		preloadToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSettings.edit().putBoolean(Constants.PRELOAD_SLIDES, preloadToggleButton.isChecked()).commit();
			}
		});
		preloadToggleButton.setChecked(preloadSlide);

		// Animation is the only toggle that defaults to on when no value has been saved.
		boolean enableAnimation = mSettings.getBoolean(Constants.ENABLE_ANIM, true);
		animationToggleButton = (ToggleButton) findViewById(R.id.AnimationToggleButton);
		animationToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSettings.edit().putBoolean(Constants.ENABLE_ANIM, animationToggleButton.isChecked()).commit();
			}
		});
		animationToggleButton.setChecked(enableAnimation);
	}

}
