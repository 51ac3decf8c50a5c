package com.calretra.iClickrTabletLib.Fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;

/**
 * Dialog that shows a help page in a WebView with a Done button.
 */
public class HelpDialogFragment extends DialogFragment {

	private View mContentView = null;
	private MainActivity mParentActivity = null;
	public String mUrl = null;

	/**
	 * The framework recreates fragments through the no-argument constructor, so this must stay;
	 * mUrl is then read back from the arguments in onCreate.
	 */
	public HelpDialogFragment() {
		//THIS IS ABSOLUTELY NECESSARY!!!
	}

	/**
	 * The URL is kept in the arguments bundle, so it survives when the fragment is recreated.
	 */
	public HelpDialogFragment(String url) {
		//THIS IS ONLY ALTERNATIVE CONSTRUCTOR
		Bundle args = new Bundle();
		args.putString("url", url);
		setArguments(args);
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NORMAL, theme = 0;
		theme = android.R.style.Theme_Holo_DialogWhenLarge;
		setStyle(style, theme);
		mUrl = getArguments().getString("url");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		mContentView = inflater.inflate(R.layout.help_view, container, false);

		mParentActivity = (MainActivity) getActivity();

		getDialog().setTitle(R.string.help_view_title);

		//SET BACK (DONE) BUTTON HANDLER
        Button button = (Button) mContentView.findViewById(R.id.done_button);
        button.setOnClickListener(backClickListener);

		//SET UP WEBVIEW
        WebView web = (WebView) mContentView.findViewById(R.id.webview);
        // Pages that rely on JavaScript would not work without this.
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(mUrl);

		return mContentView;
	}
}
