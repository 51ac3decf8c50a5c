/*
 * Offers Play, Delete and Cancel for one recording and shows its file path as the message. The
 * choice goes back to the RecordingListDialogFragment that opened it, which acts on its own
 * mSelectedRecording, set just before this dialog was shown. This dialog uses the recording only
 * for the path it displays. The parent is read back from the target fragment in onCreateDialog,
 * the same way RecordingDeleteAllDialogFragment does it.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iclickr2.data.Recording;

public class RecordingPlayDialogFragment extends DialogFragment {
	private View mContentView = null;
	private MainActivity mParentActivity = null;
	public RecordingListDialogFragment mParentFragment;
	private Recording mSelectedRecording = null;

	public RecordingPlayDialogFragment(){
		
	}
	
	/**
	 * The parent is also kept as the target fragment and the recording's path in the arguments, so
	 * a copy the system rebuilds through the empty constructor still has both.
	 */
	public RecordingPlayDialogFragment(RecordingListDialogFragment parentFragment, Recording recording){
		mParentFragment = parentFragment;
		mSelectedRecording = recording;
		setTargetFragment(parentFragment, 0);
		Bundle args = new Bundle();
		args.putString("path", recording.getReocrdingPath());
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,
				android.R.style.Theme_Holo_DialogWhenLarge);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);
		mParentActivity = (MainActivity)getActivity();
		// Replaces the constructor's reference, so the button callbacks use whichever instance is
		// the target now.
		mParentFragment = (RecordingListDialogFragment)getTargetFragment();
		return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.audio_icon).setTitle("File Location")
				.setMessage(getArguments().getString("path"))
				.setPositiveButton("Play",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Each button dismisses first, then hands the action to the
								// parent.
								dismiss();
								mParentFragment.PlaySelectedRecording();
							}
						})
				.setNeutralButton("Delete",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dismiss();
								// The parent deletes its mSelectedRecording, which is the
								// recording whose path this dialog shows, as long as no other item
								// was tapped in the meantime.
								mParentFragment.DeleteSelectedRecording();
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int whichButton) {
								dismiss();
							}
						}).create();
	}
}
