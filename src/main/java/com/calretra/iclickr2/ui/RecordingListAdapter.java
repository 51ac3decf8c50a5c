/*
 * Binds a list of Recording entries to rows. The list is kept by reference and is counted and
 * indexed directly, and each row is a RecordingItemView that is made once and then rebound to
 * other recordings.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calretra.iclickr2.data.Recording;

import java.util.List;

/**
 * Adapter over Recording entries that recycles RecordingItemView rows.
 */
public class RecordingListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Recording> mRecordingList;

	public RecordingListAdapter(Context c, List<Recording> recordingList) {
		mContext = c;
		mRecordingList = recordingList;
	}

	public int getCount() {
		return mRecordingList.size();
	}

	public Object getItem(int position) {
		return mRecordingList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id shifts whenever entries before it are added or
		// removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Recording recording = mRecordingList.get(position);

		if (convertView == null)
			return new RecordingItemView(mContext, recording);

		((RecordingItemView) convertView).setRecording(recording);
		// Recycled rows must be RecordingItemView, the only kind of row this adapter makes.
		return convertView;
	}
}
