/*
 * Turns touches into progress: each press or drag maps the finger's x position to a value and
 * passes it to the listener, if one is set.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that the user drags: a touch sets the progress from its position and
 * tells the listener.
 */
public class HorizontalSlider extends ProgressBar {

	private OnProgressChangeListener mListener;

	public HorizontalSlider(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public void setOnProgressChangeListener(OnProgressChangeListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			float x = Math.max(0, Math.min(event.getX(), getWidth()));
			// x is clamped to the width and then scaled, so with width 200 and max 100, x = 50
			// gives 25; a zero width before layout yields 0.
			setProgress(getWidth() == 0 ? 0 : Math.round(x * getMax() / getWidth()));
			if (mListener != null)
				mListener.onProgressChanged(this, getProgress());
		}
		// Consuming every event keeps the rest of the drag coming to this view.
		return true;
	}
}
