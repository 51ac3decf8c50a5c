/*
 * Shows a progress dialog that other code drives by calling UpdateText and UpdateProgressBar.
 * onCreateView inflates the layout and caches the text and progress views that those two methods
 * write to. Both methods do nothing until the view exists, so calls made before the dialog is
 * shown are dropped, not queued.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;

public class PreloadDialogFragment extends DialogFragment {
	private View mContentView;
	private MainActivity mParentActivity;
	private ProgressBar mPreloadProgressBar;
	private TextView mPreloadTextView;

	public PreloadDialogFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,
				android.R.style.Theme_Holo_DialogWhenLarge);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so the root of preload_view does not get layout params from
		// the dialog's container.
		mContentView = inflater.inflate(R.layout.preload_view, null);
		mParentActivity = (MainActivity) getActivity();
		getDialog().setTitle("Pre-loading Slides");
		mPreloadTextView = (TextView) mContentView.findViewById(R.id.preload_text_view);
		mPreloadProgressBar = (ProgressBar)mContentView.findViewById(R.id.preload_progress_bar);
		return mContentView;
	}

	public void UpdateText(String text)
	{
		if(mPreloadTextView!=null)
			mPreloadTextView.setText(text);
	}
	
	/**
	 * The maximum is set before the progress, so cur is not clamped to an older, smaller maximum;
	 * with max 10 and cur 4 the bar shows forty percent.
	 */
	public void UpdateProgressBar(int max, int cur)
	{
		if(mPreloadProgressBar!=null)
		{
			mPreloadProgressBar.setMax(max);
			mPreloadProgressBar.setProgress(cur);
		}
	}
}
