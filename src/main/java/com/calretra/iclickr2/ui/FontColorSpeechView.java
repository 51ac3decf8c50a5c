/*
 * Horizontal row holding a FrameLayout 50 pixels high, which contains a 200 by 30 ImageView
 * showing a colour resource. setFontColor swaps that resource so FontColorListAdapter can reuse
 * the row.
 */
package com.calretra.iclickr2.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FontColorSpeechView extends LinearLayout {
	private ImageView ivFontColor;
	public FontColorSpeechView(Context context, int resid){
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
		
		FrameLayout fl = new FrameLayout(context);
		addView(fl, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,50));
		MarginLayoutParams mlp = new MarginLayoutParams(200,30);
		
		ivFontColor = new ImageView(context); 
		// Shows the colour resource this row was made for.
		ivFontColor.setImageResource(resid);
		ivFontColor.setLayoutParams(new LinearLayout.LayoutParams(200,30));
		mlp.setMargins(0, 0,0,0);
		// The params passed here replace the ones set on the ImageView above, so its final size
		// comes from mlp: 200 by 30 with zero margins.
		fl.addView(ivFontColor, new LinearLayout.LayoutParams(mlp));
	}

	public void setFontColor(int resid) {
		ivFontColor.setImageResource(resid);
	}
}
