/*
 * Asks for confirmation before deleting every recording. On Delete it calls DeleteAllRecordings on
 * the RecordingListDialogFragment that opened it. The constructor stores that parent as the target
 * fragment, and onCreateDialog reads it back, so the callback still reaches it after the system
 * recreates this dialog. Cancel only dismisses.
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

public class RecordingDeleteAllDialogFragment extends DialogFragment {
	private View mContentView = null;
	private MainActivity mParentActivity = null;
	/**
	 * Read back from the target fragment when the dialog is built, so it is set again after the
	 * system recreates the fragment through the empty constructor.
	 */
	public RecordingListDialogFragment mParentFragment;

	public RecordingDeleteAllDialogFragment(){
		
	}
	
	public RecordingDeleteAllDialogFragment(RecordingListDialogFragment parentFragment){
		this.mParentFragment = parentFragment;
		setTargetFragment(parentFragment, 0);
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
		// The cast expects the target to be a RecordingListDialogFragment, as the one-argument
		// constructor sets it.
		mParentFragment = (RecordingListDialogFragment)getTargetFragment();
		return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.audio_icon).setTitle("Delete All Recordings?")
				.setMessage("All saved presentation recordings will be deleted.")
				.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The confirmation closes first. The parent then deletes the rows
								// and reloads its own list, which stays open.
								dismiss();
								mParentFragment.DeleteAllRecordings();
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
