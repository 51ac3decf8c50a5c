/*
 * Feeds a list or grid of annotation icons, one ImageView per IconInfo, showing the pressed image
 * for the icon whose type matches the selected icon's type. Views are reused through convertView,
 * and an item's id is simply its position.
 */
package com.calretra.iClickrTabletLib.Adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calretra.iclickr2.data.IconInfo;

import java.util.List;

public class AnnotationIconAdapter extends BaseAdapter
{
    private Context mContext;
    private List<IconInfo> mIconInfoList;
    private int itemBackground;
    private IconInfo mSelectedIconInfo;
    
    public AnnotationIconAdapter(Context context, List<IconInfo> iconInfoList, IconInfo selectedIconInfo)
    {
        mContext = context;
        mIconInfoList = iconInfoList;
        mSelectedIconInfo = selectedIconInfo;
    }
    
    public int getCount()
    {
        return mIconInfoList.size();
    }
    
    public Object getItem(int position)
    {
        return mIconInfoList.get(position);
    }
    
    public long getItemId(int position)
    {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView iv;
        
        // Positions outside the list get a new empty ImageView instead of throwing.
        if (position < mIconInfoList.size() && position >= 0)
        {
            IconInfo info = mIconInfoList.get(position);

            if (convertView == null)
                iv = new ImageView(mContext);
            else
                iv = (ImageView) convertView;

            // Matching is by IconType, not by object identity, so every entry sharing the selected
            // type is drawn pressed; a null selection draws all icons unpressed.
            if ((mSelectedIconInfo != null) && (mSelectedIconInfo.IconType == info.IconType))
                iv.setImageResource(info.IconImagePressed);
            else
                iv.setImageResource(info.IconImage);
            // FIT_XY stretches the image to the view's bounds without keeping its aspect ratio.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setBackgroundResource(itemBackground);
        }
        else
        {
            iv = new ImageView(mContext);
        }
        
        return iv;
    }
    
    private int ApplyDP(int dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mContext.getResources()
                .getDisplayMetrics());
    }
}
