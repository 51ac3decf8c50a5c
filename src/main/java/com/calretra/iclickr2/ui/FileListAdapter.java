/*
 * Presents an array of file path strings as FileListItemView rows, and gives a recycled row the
 * new path. setFilePaths swaps in another array, and a null array counts as empty in getCount and
 * getItem.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class FileListAdapter extends BaseAdapter {

	private Context mContext;
	private String[] filePaths;
	
    public FileListAdapter(Context c, String[] filePaths) {
            mContext = c;
            this.filePaths = filePaths;
    }
    
	public int getCount() {
		// A null array yields zero rows.
		return filePaths == null ? 0 : filePaths.length;
    }

	public Object getItem(int position) {
        return filePaths == null ? null : filePaths[position];
    }

    public long getItemId(int position) {
       return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	View retView = null;
    	// A position past the end of the array returns null.
    	if (position >= filePaths.length)
    		return null;

		String filePath = filePaths[position];
    	
        if (convertView == null) {
            retView = new FileListItemView(mContext, filePath);
        }
        else{
        	retView = (FileListItemView)convertView;
        	((FileListItemView)retView).setFilePath(filePath);
        }
        
        return retView;
    }
    
    public String[] getFilePaths () {
    	return filePaths;
    }
    
    /**
     * No change notification is sent here, so a visible list redraws only after
     * notifyDataSetChanged is called.
     */
    public void setFilePaths (String[] filePaths) {
    	this.filePaths = filePaths;
    }
}
