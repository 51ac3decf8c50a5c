/*
 * Two-line row with the file name from CommonUtils.getFileName above the full path, in text sizes
 * 18 and 12. The constructor sets the sizes once, and setFilePath updates only the texts so that a
 * recycled row can be rebound.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.util.CommonUtils;

public class FileListItemView extends LinearLayout {

	private TextView tvDescription;
	private TextView tvDetail;
	
	public FileListItemView(Context context, String filePath) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating into this makes the layout's two TextViews children, which the lookups below
		// then find.
		inflater.inflate(R.layout.file_select_item_view, this);
		
        tvDescription = (TextView) findViewById(R.id.FileSelectViewLine1);
        String fileName = CommonUtils.getFileName(filePath);
        tvDescription.setTextSize(18.0f);
        tvDescription.setText(fileName);
        
        tvDetail = (TextView) findViewById(R.id.FileSelectViewLine2);
        tvDetail.setTextSize(12.0f);
        // The second line shows the path exactly as it was passed in.
        tvDetail.setText(filePath);
	}
	
	public void setFilePath(String filePath) {
        String fileName = CommonUtils.getFileName(filePath);
        tvDescription.setText(fileName);
        tvDetail.setText(filePath);
	}
}
