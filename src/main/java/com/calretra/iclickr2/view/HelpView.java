package com.calretra.iclickr2.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.calretra.iclickr2.R;

/**
 * Shows the help page named by the "url" extra in a WebView; Done closes the screen.
 */
public class HelpView extends AbstractView {

	private View.OnClickListener doneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Only this activity ends, and the screen that opened it shows again.
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_view);

		Button button = (Button) findViewById(R.id.done_button);
		button.setOnClickListener(doneClickListener);

		WebView web = (WebView) findViewById(R.id.webview);
		web.getSettings().setJavaScriptEnabled(true);
		// The page loads after JavaScript is switched on, so its scripts run from the first load.
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
