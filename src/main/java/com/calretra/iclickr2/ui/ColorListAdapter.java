/*
 * Supplies one row per entry of Constants.FONT_COLORS, each row a LinearLayout holding an
 * ImageView that shows that entry's image resource. getCount limits the positions a list will
 * request, and getView builds a new row on every call instead of reusing convertView.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calretra.iclickr2.util.Constants;

public class ColorListAdapter extends BaseAdapter {
	
        private Context           mContext; 
        public ColorListAdapter(Context c){
                mContext = c;
        }
        @Override
        public int getCount() {
                return Constants.FONT_COLORS.length;
        }
        @Override
        public Object getItem(int position) {
                // The item is the position itself, so callers get an Integer index rather than the
                // resource id it refers to.
                return position;
        }
        
        @Override
        public long getItemId(int position) {
                return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	return getNewSpeechView(position);
        }
        private View getNewSpeechView(int position) {
        	LinearLayout ll = new LinearLayout(mContext);
        	
            ImageView fontImageView = new ImageView(mContext);
            // position must be below FONT_COLORS.length, which getCount keeps true for list
            // callers.
            fontImageView.setImageResource(Constants.FONT_COLORS[position]);
            fontImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            fontImageView.setPadding(2,2,2,2);
            // Height is a fixed 40 pixels, not dp, and the width fills the row.
            ll.addView(fontImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,40));
            return ll;
    	}
}
