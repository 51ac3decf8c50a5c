/*
 * Lists twelve fixed colour resources as FontColorSpeechView rows. A position without a recycled
 * view gets a new row, and a recycled row is recoloured through setFontColor. getItem and
 * getItemId return the position, so the caller receives an index into fontColorResIds rather than
 * a resource id.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calretra.iclickr2.R;

public class FontColorListAdapter extends BaseAdapter {
	
    private Context           mContext;
    /**
     * The order here fixes which colour each position shows, and getCount reads this length, so
     * adding an entry adds a row.
     */
    private int[] fontColorResIds = new int[] {
    		R.color.color_white,
    		R.color.color_brown,
    		R.color.color_block,
    		R.color.color_red,
    		R.color.color_green,
    		R.color.color_blue,
    		R.color.color_cyan,
    		R.color.color_yellow,
    		R.color.color_magenta,
    		R.color.color_orange,
    		R.color.color_purple,
    		R.color.color_lightGray
    };
    
    public FontColorListAdapter(Context c){
            mContext = c;
    }
    public int getCount() {
            return fontColorResIds.length;
    }

    public Object getItem(int position) {
            return position;
    }
    public long getItemId(int position) {
            return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
    	View retView = null;

    	FontColorSpeechView sv = null;
    	
        if (convertView == null) {
        	sv = getNewSpeechView(position);
        }
        else{
        	// A recycled view is given the colour of its new position.
        	sv = (FontColorSpeechView)convertView;
        	sv.setFontColor(fontColorResIds[position]);
        }
        
        retView = sv;
        
        return retView;
    }
    
    private FontColorSpeechView getNewSpeechView(int position) {
    	// The id ends up in ImageView.setImageResource, so each entry must be a resource that can
    	// be drawn as an image.
    	return new FontColorSpeechView(mContext, fontColorResIds[position]);
	}

}
