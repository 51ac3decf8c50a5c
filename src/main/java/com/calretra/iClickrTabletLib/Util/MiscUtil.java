package com.calretra.iClickrTabletLib.Util;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Helpers for the tablet screens.
 */
public class MiscUtil {

	/**
	 * Shows the dialog under the tag, removing one already shown under it first, so a tag never
	 * shows twice.
	 */
	public static void ShowDialogFragment(Activity activity, DialogFragment dialogFragment, String tag) {
		// The removal and the show share one transaction, which show() commits, so the old and new
		// dialog swap together.
		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		Fragment prev = activity.getFragmentManager().findFragmentByTag(tag);
		if (prev != null)
			ft.remove(prev);

		// Like any commit, this throws once the activity has saved its state.
		dialogFragment.show(ft, tag);
	}
}
