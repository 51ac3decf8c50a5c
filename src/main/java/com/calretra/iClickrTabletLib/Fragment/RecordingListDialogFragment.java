/*
 * Lists saved presentation recordings from DatabaseHandler and plays or deletes them. Tapping an
 * item stores it as mSelectedRecording and opens RecordingPlayDialogFragment, whose buttons call
 * back into PlaySelectedRecording or DeleteSelectedRecording. Delete All opens
 * RecordingDeleteAllDialogFragment, which calls DeleteAllRecordings. One MediaPlayer is shared
 * across these calls, with mCurPlayingRecording naming what it plays; StopPlaying releases it and
 * clears both, and onStop calls it so playback ends when the fragment stops. Every database change
 * is followed by reloadListView, which rebuilds the list and adapter.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iClickrTabletLib.Util.MiscUtil;
import com.calretra.iclickr2.data.DatabaseHandler;
import com.calretra.iclickr2.data.Recording;
import com.calretra.iclickr2.ui.RecordingListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordingListDialogFragment extends DialogFragment {
	private View mContentView = null;
	private MainActivity mParentActivity = null;
	private AlertDialog mMenuDialog;
	private List<Recording> mRecordingList;
	private MediaPlayer mMediaPlayer;
	private Recording mSelectedRecording = null;
	private Recording mCurPlayingRecording = null;
	private DatabaseHandler mDatabaseHandler;

	public RecordingListDialogFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,
				android.R.style.Theme_Holo_DialogWhenLarge);
		// Retained so the player, list and selection survive a configuration change; the child
		// dialogs reach this instance again through their target fragment.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.recording_list_view,
				container, false);
		mParentActivity = (MainActivity) getActivity();
		getDialog().setTitle("Presentation Recordings");

		Button deleteAllButton = (Button) mContentView.findViewById(R.id.ButtonDeleteAll);
		deleteAllButton.setOnClickListener(deleteAllClickListener);

		Button doneButton = (Button) mContentView.findViewById(R.id.ButtonConnection);
		doneButton.setOnClickListener(doneClickListener);
		// Created once the activity is known, because the handler is built from it; reloadListView
		// and both delete methods depend on it.
		mDatabaseHandler = new DatabaseHandler(mParentActivity);
		reloadListView();
		return mContentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The dialog closed with a view destroyed for a recreation must not dismiss the kept fragment.
	 */
	@Override
	public void onDestroyView() {
		if (getDialog() != null) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		StopPlaying();
		super.onStop();
	}

	/**
	 * With no player this does nothing; mCurPlayingRecording is cleared only together with the
	 * player.
	 */
	private void StopPlaying() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurPlayingRecording = null;
		}
	}

	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * The position indexes mRecordingList, which matches the rows because the adapter is built
	 * from that same list on each reload.
	 */
	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mSelectedRecording = mRecordingList.get(position);
			RecordingPlayDialogFragment df = new RecordingPlayDialogFragment(RecordingListDialogFragment.this,mSelectedRecording);
			MiscUtil.ShowDialogFragment(mParentActivity, df,
					"RecordingPlayDialogFragment");
		}
	};

	private View.OnClickListener deleteAllClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			RecordingDeleteAllDialogFragment df = new RecordingDeleteAllDialogFragment(RecordingListDialogFragment.this);
			MiscUtil.ShowDialogFragment(mParentActivity, df,
					"RecordingDeleteAllDialogFragment");
		}
	};

	public void DeleteSelectedRecording() {
		if (mCurPlayingRecording != null) {
			// Recordings are compared by time stamp, so playback stops only when the recording
			// being deleted is the one playing; any other recording keeps playing.
			if (mCurPlayingRecording.getTimeStamp() == mSelectedRecording.getTimeStamp()) {
				StopPlaying();
			}
		}
		mDatabaseHandler.deleteRecording(mSelectedRecording);
		reloadListView();
	}

	public void DeleteAllRecordings() {
		if (mCurPlayingRecording != null) {
			StopPlaying();
		}
		// Deletes each row the list held at the last reload, one call per recording, then reloads;
		// with an empty list only the reload happens.
		for (int i = 0; i < mRecordingList.size(); i++) {
			Recording recording = mRecordingList.get(i);
			mDatabaseHandler.deleteRecording(recording);
		}
		reloadListView();
	}

	/**
	 * Releases the previous player and replaces it with a new one. When setup fails, nothing
	 * counts as playing and the user is told.
	 */
	public void PlaySelectedRecording() {
		if (mMediaPlayer != null) {
			StopPlaying();
		}

		// Nothing plays when no item has been tapped yet.
		if (mSelectedRecording != null) {
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(mSelectedRecording
						.getReocrdingPath());
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				mCurPlayingRecording = mSelectedRecording;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Only I/O failures, such as an unreadable path, show an alert to the user; the
				// other exceptions are only logged.
				mParentActivity.showAlarm(mParentActivity, getResources().getString(R.string.alarm_play_error));
			}
		}
	}

	/**
	 * A failing query yields an empty list instead of an exception, so the dialog still opens. A
	 * new adapter and the click listener are set on every reload.
	 */
	private void reloadListView() {
		ListView lv = (ListView) mContentView.findViewById(R.id.ListViewRecordings);
		try {
			mRecordingList = mDatabaseHandler.getAllRecordings();
		} catch (Exception e) {
			mRecordingList = new ArrayList<Recording>();
		}
		RecordingListAdapter recordingListAdapter = new RecordingListAdapter(mParentActivity, mRecordingList);
		lv.setAdapter(recordingListAdapter);
		lv.setOnItemClickListener(listener);
	}
}
