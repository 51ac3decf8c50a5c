/*
 * Adapts a list of ConnectInfo entries into ConnectMethodItemView rows. A recycled row is rebound
 * to the entry at its new position. The list is kept by reference and read on every call, so its
 * current size and contents decide what is shown.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calretra.iclickr2.data.ConnectInfo;

import java.util.List;

public class ConnectListAdapter extends BaseAdapter {

	private Context mContext;
	private List<ConnectInfo> mConnectInfoList;
	
	public static String CONNECT_SPLIT_FLAG = "|";
	
    public ConnectListAdapter(Context c, List<ConnectInfo> connectInfoList) {
            mContext = c;
            mConnectInfoList = connectInfoList;
    }
    
	public int getCount() {
		return mConnectInfoList.size ();
    }

	public Object getItem(int position) {
        return mConnectInfoList.get(position);
    }

    public long getItemId(int position) {
       return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	View retView = null;
    	// A position past the end returns null instead of letting get throw.
    	if (position >= mConnectInfoList.size())
    		return null;

		ConnectInfo info = mConnectInfoList.get(position);
    	
        if (convertView == null) {
            retView = new ConnectMethodItemView(mContext, info);
        }
        else{
        	// The cast assumes convertView was made by this adapter; a view of another type would
        	// throw ClassCastException.
        	retView = (ConnectMethodItemView)convertView;
        	((ConnectMethodItemView)retView).setConnectInfo(info);
        }
        
        return retView;
    }
}
