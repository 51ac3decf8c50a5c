package com.calretra.iclickr2.view;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.calretra.iclickr2.R;

/**
 * Tab host with two tabs, each running its own activity: connection setup and the recordings list.
 */
public class AppStartView extends TabActivity{
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.app_start_view);
		
		TabHost tabHost = getTabHost();
	    TabHost.TabSpec spec;  // Reusable TabSpec for each tab
	    Intent intent;  // Reusable Intent for each tab

	    // Create an Intent to launch an Activity for the tab
	    intent = new Intent(this, ConnectView.class);

	    // Initialize a TabSpec for each tab and add it to the TabHost
	    spec = tabHost.newTabSpec("Connection").setIndicator("Connection").setContent(intent);
	    // Tabs appear in the order they are added, so Connection is the first tab shown.
	    tabHost.addTab(spec);
        
	    // Do the same for the other tabs
	    intent = new Intent(this, RecordingListView.class);
	    spec = tabHost.newTabSpec("Recordings").setIndicator("Recordings").setContent(intent);

	    tabHost.addTab(spec);
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
    }
}
