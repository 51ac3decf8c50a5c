/*
 * Shows each IconInfo as a square ImageView 50 dp on a side. The entry whose IconType matches the
 * selected IconInfo given at construction gets its pressed image, and every other entry gets its
 * normal image. Recycled views are reused and only receive a new image, and no setter changes the
 * selection after construction.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calretra.iclickr2.data.IconInfo;

import java.util.List;

public class IconListAdapter extends BaseAdapter {
	
    private Context              mContext;
    private List<IconInfo>	    mIconInfoList;
    /**
     * Null means no entry is shown as selected.
     */
    private IconInfo			mSelectedIconInfo;
    
    public IconListAdapter(Context c, List<IconInfo> iconInfoList, IconInfo selectedIconInfo){
            mContext = c;
            mIconInfoList = iconInfoList;
            mSelectedIconInfo = selectedIconInfo;
    }
    public int getCount() {
            return mIconInfoList.size ();
    }

    public Object getItem(int position) {
            return mIconInfoList.get(position);
    }
    public long getItemId(int position) {
            return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	ImageView retView = null;
    	
    	// Out-of-range positions, negative ones included, return null instead of throwing.
    	if (position >= mIconInfoList.size() || position < 0)
    		return null;

		IconInfo info = mIconInfoList.get(position);
    	
        if (convertView == null) {
            retView = new ImageView(mContext);
            // The size is converted from dp, so the icon keeps its physical size across screen
            // densities.
            retView.setLayoutParams(new AbsListView.LayoutParams(ApplyDP(50), ApplyDP(50)));
        }
        else{
        	retView = (ImageView)convertView;
        }
        
        // Matching is by IconType, not identity, so a different IconInfo object with the same type
        // still shows as selected.
        if (mSelectedIconInfo != null && mSelectedIconInfo.IconType == info.IconType)
        	retView.setImageResource(info.IconImagePressed);
        else
        	retView.setImageResource(info.IconImage);

        return retView;
    }
    
    private int ApplyDP(int dp) 
    {
    	// For example, 50 dp at a display density of 2.0 gives 100 pixels, and the cast drops any
    	// fraction.
    	return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources().getDisplayMetrics());
    }
}
