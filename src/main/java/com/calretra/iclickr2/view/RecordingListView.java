/*
 * Lists the saved audio recordings from DatabaseHandler and lets the user play or delete them. A
 * tap on a row stores the recording in mSelectedRecording and opens dialog 0, whose Play and
 * Delete buttons act on that stored value. One MediaPlayer is kept at a time. mCurPlayingRecording
 * records which recording it is playing so that deleting that recording stops playback first.
 * StopPlaying releases the player whenever the screen stops. Each deletion is followed by
 * reloadListView, which reads the list again from the database and replaces the adapter.
 */
package com.calretra.iclickr2.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.data.DatabaseHandler;
import com.calretra.iclickr2.data.Recording;
import com.calretra.iclickr2.ui.RecordingListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordingListView extends AbstractView {

	private Recording mSelectedRecording = null;

	private Recording mCurPlayingRecording = null;

	private List<Recording> mRecordingList;

	private DatabaseHandler mDatabaseHandler;

	private AlertDialog mMenuDialog;

	private MediaPlayer mMediaPlayer;

	private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes mRecordingList, the same list handed to the adapter in
			// reloadListView, so the row and the recording match.
			mSelectedRecording = mRecordingList.get(position);
			removeDialog(0);
			showDialog(0);
		}
	};

	/**
	 * Dialog 0 is removed before each show, so it is built again with the selected recording's
	 * path.
	 */
	protected Dialog onCreateDialog(int id) {
		// Any id other than 0 returns null, because only the recording menu dialog is built here.
		Dialog dialog = null;

		switch (id) {

			case 0: {
				//
				// show a pop-up menu
				//
				LayoutInflater factory = LayoutInflater.from(this);
				final View menuView = factory.inflate(R.layout.alert_dialog_recording, null);

				TextView tv = (TextView) menuView.findViewById(R.id.TextViewTextTitle1);
				tv.setText(mSelectedRecording.getReocrdingPath());

				Button mButton = (Button) menuView.findViewById(R.id.ButtonPlayRecording);
				mButton.setOnClickListener(playClickListener);

				mButton = (Button) menuView.findViewById(R.id.ButtonDeleteRecording);
				mButton.setOnClickListener(deleteClickListener);

				// The dialog is also kept in mMenuDialog, so the Play and Delete handlers can
				// close it before acting.
				dialog = mMenuDialog = new AlertDialog.Builder(this)
						.setView(menuView)
						.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
			}
				break;
		}

		return dialog;
	}

	//
	// GUI Event Handling
	//
	private View.OnClickListener playClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mMenuDialog.cancel();
			
			// Any earlier player is released before a new one replaces it.
			if ( mMediaPlayer != null )
				StopPlaying();
			
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setDataSource(mSelectedRecording.getReocrdingPath());
				// prepare() loads the file synchronously. An unreadable path throws IOException,
				// which is the only failure reported to the user.
				mMediaPlayer.prepare();
				mMediaPlayer.start();

				// Set only after start succeeds, so after a failed load nothing counts as playing.
				mCurPlayingRecording = mSelectedRecording;
			} catch (IllegalArgumentException e) {
				// Argument and state errors are only logged. The user sees no message and nothing
				// is marked as playing.
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				showAlarm(RecordingListView.this, getResources().getString(R.string.alarm_play_error));
			}

		}
	};

	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			mMenuDialog.cancel();

			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(RecordingListView.this);
			dlgAlert.setMessage(mSelectedRecording.getPptName());
			dlgAlert.setTitle("Delete This Recording?");
			dlgAlert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Recordings are matched by timestamp, so playback stops only if the recording
					// being deleted is the one playing.
					if (mCurPlayingRecording != null && mCurPlayingRecording.getTimeStamp() == mSelectedRecording.getTimeStamp()) {
						StopPlaying();
					}

					mDatabaseHandler.deleteRecording(mSelectedRecording);
					// Reloading rebuilds mRecordingList from the database, which drops the deleted
					// row and lines the positions up again with the list.
					reloadListView();
				}
			});
			dlgAlert.setCancelable(true);
			AlertDialog alertDialog = dlgAlert.create();
			alertDialog.show();

		}
	};

	private View.OnClickListener deleteAllClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(RecordingListView.this);
			dlgAlert.setMessage("All saved presentation recordings will be deleted.");
			dlgAlert.setTitle("Delete All Recordings?");
			dlgAlert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Any playback is stopped first, since every recording, including the playing
					// one, is about to be deleted.
					if (mCurPlayingRecording != null) {
						StopPlaying();
					}

					// Deletes each entry in the current in-memory list through the handler. With
					// an empty list, nothing is deleted and the reload shows an empty list.
					for (int i = 0; i < mRecordingList.size(); i++) {
						Recording r = mRecordingList.get(i);
						mDatabaseHandler.deleteRecording(r);
					}
					reloadListView();
				}
			});
			dlgAlert.setCancelable(true);
			AlertDialog alertDialog = dlgAlert.create();
			alertDialog.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.recording_list_view);

		Button button = (Button) findViewById(R.id.ButtonDeleteAll);
		button.setOnClickListener(deleteAllClickListener);

		// The handler must exist before reloadListView runs, because that method queries it.
		mDatabaseHandler = new DatabaseHandler(this);
		reloadListView();
	}

	@Override
	public void onStop() {

		// Releasing the player when the screen stops keeps playback from going on after the user
		// leaves.
		StopPlaying();

		super.onStop();
	}

	private void StopPlaying() {
		// Does nothing when no player exists, so onStop and the delete handlers can call it
		// without checking first.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCurPlayingRecording = null;
		}
	}

	private void reloadListView() {
		final ListView lv = (ListView) findViewById(R.id.ListViewRecordings);
		try {
			mRecordingList = mDatabaseHandler.getAllRecordings();
		} catch (Exception e) {
			mRecordingList = new ArrayList<Recording>();
		}
		RecordingListAdapter recordingListAdapter = new RecordingListAdapter(this, mRecordingList);
		lv.setAdapter(recordingListAdapter);
		// A new adapter is built on each reload, and the same click listener is attached again to
		// the ListView.
		lv.setOnItemClickListener(listener);
	}

}
