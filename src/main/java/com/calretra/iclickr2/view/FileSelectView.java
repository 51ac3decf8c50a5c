/*
 * Picker that lists the file paths saved under FILES_PATH in preferences, along with a New button,
 * and hands the choice back to the activity that started it. Both choices go through sendResult,
 * which returns either the literal "New" or the chosen path under SELECTED_FILE_NAME with
 * RESULT_OK and closes the screen.
 */
package com.calretra.iclickr2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.ui.FileListAdapter;
import com.calretra.iclickr2.util.CommonUtils;
import com.calretra.iclickr2.util.Constants;

public class FileSelectView extends AbstractView {
	private ListView lv = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_select_view);
		
		Button button = (Button) findViewById(R.id.ButtonNewFile);		
		button.setOnClickListener(clickListener);
		
		lv = (ListView) findViewById(R.id.ListViewFilePath);		
		String[] files = CommonUtils.getFilePaths(mSettings.getString(Constants.FILES_PATH, ""));

		FileListAdapter adapter = new FileListAdapter(this, files);

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(itemSelectedListener);
	}
	
	private View.OnClickListener clickListener =new View.OnClickListener() {
        public void onClick(View v) {
        	sendResult("New");
        }
	};

	private AdapterView.OnItemClickListener itemSelectedListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			// The paths are parsed again from the same setting and indexed by the row position, so
			// this depends on that setting still matching the rows built in onCreate.
			String[] files = CommonUtils.getFilePaths(mSettings.getString(Constants.FILES_PATH, ""));
			sendResult(files[position]);
        }
    };
    
    private void sendResult(String fileUri) {
		// The result reuses the Intent that launched this screen, so any extras the caller set
		// come back along with the selection.
		Intent intent = getIntent();
		Bundle bundle2 = new Bundle(); 
		bundle2.putString(Constants.SELECTED_FILE_NAME, fileUri);
		intent.putExtras(bundle2 );
		
        setResult(RESULT_OK, intent);
        finish();
    }
}
