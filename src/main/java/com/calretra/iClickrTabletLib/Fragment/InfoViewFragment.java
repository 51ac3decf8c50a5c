/*
 * Shows a page number, a title and a clock in three text views that start out as blank spaces.
 * Other code fills them through the three setters. Those must be called only after onCreateView
 * has run, because that is where the text view fields are assigned.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretra.iClickrTabletLib.R;

public class InfoViewFragment extends Fragment {

	private View mContentView;
	private TextView mPageNumTextView;
	private TextView mTitleTextView;
	private TextView mClockTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.info_view, null);
		mContentView.setDrawingCacheEnabled(false);

		mPageNumTextView = (TextView) mContentView.findViewById(R.id.page_num_text_view);
		mPageNumTextView.setText("      ");

		mTitleTextView = (TextView) mContentView.findViewById(R.id.title_text_view);
		mTitleTextView.setText("        ");

		mClockTextView = (TextView) mContentView.findViewById(R.id.clock_text_view);
		mClockTextView.setText("      ");

        return mContentView;
    }

	/**
	 * Sets the text as given, with no formatting.
	 */
	public void SetTitle(String title) {
		mTitleTextView.setText(title);
	}

	public void SetPageNum(String pageNum) {
		mPageNumTextView.setText(pageNum);
	}

	public void SetClock(String clockText) {
		mClockTextView.setText(clockText);
	}
}
