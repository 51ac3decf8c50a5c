/*
 * Lets the user pick one of several file paths or start a new file. The paths arrive as one string
 * and are turned into an array by CommonUtils.getFilePaths. A row reports its path to
 * MainActivity.FileSelectViewResult, and the new-file button reports "New" there instead; either
 * way the dialog then dismisses itself. Both the paths string and the cancelable flag live in the
 * fragment arguments, so a recreated fragment rebuilds the same list.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iclickr2.ui.FileListAdapter;
import com.calretra.iclickr2.util.CommonUtils;

/**
 * Dialog for choosing an existing file path or starting a new file.
 */
public class FileSelectDialogFragment extends DialogFragment {
	private View mContentView = null;
	private MainActivity mParentActivity = null;
	private ListView mFileListView = null;

	/**
	 * A tapped row is mapped back to its path by position in this same array, which
	 * FileListAdapter is given.
	 */
	private String[] mFiles;
	private boolean mCancelable;

	private OnClickListener clickListener = new OnClickListener() {
		public void onClick( View view )
		{
			// The literal "New" is what the activity receives for a new file instead of a path.
			mParentActivity.FileSelectViewResult( "New" );
			dismiss();
		}
	};

	private OnItemClickListener itemSelectedListener = new OnItemClickListener() {
		public void onItemClick( AdapterView<?> adapter, View view, int position, long id )
		{
			mParentActivity.FileSelectViewResult( mFiles[position] );
			dismiss();
		}
	};
	
	/**
	 * The system recreates fragments through a public no-argument constructor, restoring the
	 * arguments Bundle set by the other constructor.
	 */
	public FileSelectDialogFragment() {}

	/**
	 * filePaths and cancelable are kept in the arguments, which the system gives back to a
	 * fragment it recreates; filePaths is converted to an array in onCreate and the list shows
	 * that snapshot.
	 */
	public FileSelectDialogFragment(String filePaths, boolean cancelable) {
		Bundle args = new Bundle();
		args.putString( "filePaths", filePaths );
		args.putBoolean( "cancelable", cancelable );
		setArguments( args );
	}
	
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		mFiles = CommonUtils.getFilePaths( getArguments().getString( "filePaths" ) );
		mCancelable = getArguments().getBoolean( "cancelable" );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );

		// Set up view, button and file list
		mContentView = inflater.inflate( R.layout.file_select_view, container, false );
		mParentActivity = (MainActivity) getActivity();

		getDialog().setTitle( R.string.file_select_view_title );

		Button button = (Button) mContentView.findViewById( R.id.ButtonNewFile );
		button.setOnClickListener( clickListener );
		
		mFileListView = (ListView) mContentView.findViewById( R.id.ListViewFilePath );
		
		FileListAdapter adapter = new FileListAdapter( mParentActivity, mFiles );
		mFileListView.setAdapter( adapter );
		mFileListView.setOnItemClickListener( itemSelectedListener );
		
		// When cancelable is false, the back key and outside touches do not close the dialog, so
		// only a row or the new-file button closes it.
		setCancelable( mCancelable );
		
		return mContentView;
	}
}
