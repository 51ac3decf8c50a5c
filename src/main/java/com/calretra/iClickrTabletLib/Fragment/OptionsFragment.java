/*
 * Shows a dialog of presentation options built on the parent activity's settings and services.
 * Buttons open further dialogs for fonts, sounds and help, send a clear-cache command, or show
 * version details. Each toggle is first set from a stored setting or from the recorder state, and
 * its click listener writes the new state back, so a change takes effect as soon as the toggle is
 * tapped.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iClickrTabletLib.Util.MiscUtil;
import com.calretra.iclickr2.util.Constants;

public class OptionsFragment extends DialogFragment 
{
	private View mContentView = null;
	private MainActivity mParentActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// On large screens this theme shows as a floating dialog, and on smaller ones it fills the
		// screen.
		int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_Holo_DialogWhenLarge ;
		setStyle(style, theme);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.option_view, container, false);
		mParentActivity = (MainActivity)getActivity();
		getDialog().setTitle(R.string.options_view_title);
		
		//Set the Done Button
		Button button = (Button)mContentView.findViewById(R.id.ButtonDone);
		button.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		});
		
		//Set the font edit button
		button = (Button)mContentView.findViewById(R.id.ButtonFontEdit);
		button.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				FontEditFragment df = new FontEditFragment();
				// Each sub-dialog is shown through MiscUtil with its own tag, and this dialog
				// stays open underneath.
				MiscUtil.ShowDialogFragment(mParentActivity, df, "FontEditFragment");
			}
		});
		
		//Set the sound edit button
		button = (Button)mContentView.findViewById(R.id.ButtonSoundEdit);
		button.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				SoundEditFragment df = new SoundEditFragment();
				MiscUtil.ShowDialogFragment(mParentActivity, df, "SoundEditFragment");
			}
		});
		
		//Set the clear cache button
		button = (Button)mContentView.findViewById(R.id.ButtonClearCache);
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The cache is cleared only while a network thread exists, and the confirmation
				// appears only in that case.
				if (mParentActivity.networkThread != null)
				{
					mParentActivity.networkThread.sendClearCacheCommand(true);
					mParentActivity.showAlarm(mParentActivity, getResources().getString(R.string.main_view_cache_cleared));
				}
			}
		});

		//Set the how-to button
		button = (Button)mContentView.findViewById(R.id.ButtonHowTo);
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				HelpDialogFragment df = new HelpDialogFragment("file:///android_asset/Help.htm");
				MiscUtil.ShowDialogFragment(mParentActivity, df, "HelpDialogFragment");
			}
		});
		
		//Set About dialog view
		button = (Button)mContentView.findViewById(R.id.ButtonAbout);
		button.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The text shows the version held in Constants.VERSION in an alert.
				mParentActivity.showAlarm(mParentActivity, String.format("i-Clickr for Tablet %s Copyright 2013 Example Vendor\nhttp://www.vendor.example", Constants.VERSION));
			}
		});
		
		final ToggleButton recordingToggleButton = (ToggleButton)mContentView.findViewById(R.id.RecordingToggleButton);
		recordingToggleButton.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				// Comparing with the recorder's own state stops recording from being started when
				// it is already running, or stopped when it is not.
				if (recordingToggleButton.isChecked() && !mParentActivity.mAudioRecorder.mIsRecording)
				{
					mParentActivity.StartRecording();
				}
				else if(!recordingToggleButton.isChecked() && mParentActivity.mAudioRecorder.mIsRecording)
				{
					mParentActivity.StopRecording();
				}
			}
		});

		// setChecked does not fire the click listener, so setting the initial state here starts or
		// stops no recording.
		recordingToggleButton.setChecked(mParentActivity.mAudioRecorder.mIsRecording);
		
		// The stored value is 1 when checked and 0 when unchecked; with nothing stored the default
		// 1 shows the toggle checked.
		int blankScreenColor = mParentActivity.mSettings.getInt(Constants.BLANK_COLOR, 1);
		final ToggleButton blankToggleButton = (ToggleButton)mContentView.findViewById(R.id.BlankToggleButton);
		blankToggleButton.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				int blankColor = 0;
				if (blankToggleButton.isChecked())
				{
					blankColor = 1;
				}
				else
				{
					blankColor = 0;
				}
				
				mParentActivity.mSettings.edit().putInt(Constants.BLANK_COLOR, blankColor).commit();
			}
		});
		
		blankToggleButton.setChecked(blankScreenColor == 1);
		
		boolean peekMode = mParentActivity.mSettings.getBoolean(Constants.PEEK_MODE, false);
		final ToggleButton peekToggleButton = (ToggleButton)mContentView.findViewById(R.id.PeekModeToggleButton);
		peekToggleButton.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				mParentActivity.mSettings.edit().putBoolean(Constants.PEEK_MODE, peekToggleButton.isChecked()).commit();
			}
		});
		
		peekToggleButton.setChecked(peekMode);
		
		// Slide preloading defaults to on when no value is stored, and peek mode defaults to off.
		boolean preloadSlide = mParentActivity.mSettings.getBoolean(Constants.PRELOAD_SLIDES, true);		
		final ToggleButton preloadToggleButton = (ToggleButton)mContentView.findViewById(R.id.ProloadToggleButton);
		preloadToggleButton.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				mParentActivity.mSettings.edit().putBoolean(Constants.PRELOAD_SLIDES, preloadToggleButton.isChecked()).commit();
			}
		});
		
		preloadToggleButton.setChecked(preloadSlide);
		
		return mContentView;
	}
}
