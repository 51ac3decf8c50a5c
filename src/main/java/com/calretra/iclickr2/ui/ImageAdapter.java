package com.calretra.iclickr2.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretra.iclickr2.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Gallery adapter that decodes image bytes into numbered pages.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private int itemBackground;
	
	private int imageHeight = 0;
	
	private ArrayList<byte[]> imageList = null;
	
	/**
	 * Passed to BitmapFactory as inSampleSize; 2 decodes at half width and half height, a quarter
	 * of the pixels.
	 */
	private int mSizeFactor;
	
	public ImageAdapter(Context c, ArrayList<byte[]> imageList, int imageHeight, int sizeFactor) {
		context = c;
		this.imageList = imageList;
		this.imageHeight = imageHeight;
		mSizeFactor = sizeFactor;
	}

	// ---returns the number of images---
	public int getCount() {
		return imageList.size();
	}

	// ---returns the item at a position---
	public Object getItem(int position) {
		return position;
	}

	// ---returns the ID of an item---
	public long getItemId(int position) {
		return position;
	}

	// ---returns an ImageView view---
	public View getView(int position, View convertView, ViewGroup parent) {
		// Setup our container layout properties
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// Setup our image properties
		ImageView imageView = new ImageView(context);
		
		// Get the Image from our imageList
		byte[] imageData = imageList.get(position);
		// A null entry shows the not_found drawable instead of being decoded.
		if (imageData == null) {
			imageView.setImageResource(R.drawable.not_found);
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();   
			opts.inSampleSize = mSizeFactor;
			// Decode the image data to a bitmap and set our imageView to the bitmap
			imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0,
						imageData.length, opts));
		}

		// Set image attributes
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The width is 4:3 of the height, using integer division. Example: height 300 gives width
		// 400.
		int imageWidth = 4 * imageHeight / 3;
		imageView.setLayoutParams(new Gallery.LayoutParams(
				imageWidth, imageHeight));
		// itemBackground is never assigned, so it stays 0.
		imageView.setBackgroundResource(itemBackground);

        // Setup the page number text
		TextView tv = new TextView(context);
		// Page numbers start at 1; Locale.US keeps the digits in ASCII.
		tv.setText(String.format(Locale.US, "%d", position + 1));
		// Downsampled thumbnails get smaller page-number text.
		if (mSizeFactor > 1)
			tv.setTextSize(10);
		tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		tv.setGravity(Gravity.CENTER);
		
		// Add the image and the text to the container
		ll.addView(imageView);
		ll.addView(tv);
		
		return ll;
	}
}
