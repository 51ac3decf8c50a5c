/*
 * Shows the current slide image at a 4:3 size fitted to the screen width and animates slide
 * changes. Swipes and double taps become page navigation, and each touch-down places an
 * annotation: a pointer, an editable text label or a shape, chosen by the icon selected in
 * MultiViewFragment. Each annotation's position is sent through the activity's network thread as
 * fractions of the container's size. Between calls, updateImageUI keeps curBitmap and
 * lastSlideIdx, while the insert and clear methods share mAddedIconList and pointerView. Touch
 * handling reads mMultiViewFragment, which is only set once onActivityCreated has run.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iclickr2.data.IconInfo;
import com.calretra.iclickr2.data.SlideInfo;
import com.calretra.iclickr2.util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class SlideViewFragment extends Fragment {
	
	private MainActivity mParentActivity;
	private byte[] lastImageData=null;
	private int lastSlideIdx=-1;
	private ImageView mSlideImageView;
	private ImageView mSlideImageViewAnimationHelper;
	private Bitmap curBitmap = null;
	/**
	 * Every touch on the slide image is routed through this detector, and its listener drives both
	 * navigation and annotation insertion.
	 */
	private GestureDetector mGestureDetectorPortrait = new GestureDetector(getActivity(),new MyGestureListener());
	private AbsoluteLayout mIconDrawContainer;
	private View mContentView;
	private MultiViewFragment mMultiViewFragment;
	/**
	 * Labels and shapes are kept here so ClearAnotationIcons can remove them together; the pointer
	 * is held apart in pointerView so that only one pointer exists at a time.
	 */
	private List<View> mAddedIconList = new ArrayList<View>();
	
	private ImageView pointerView = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

        mContentView = inflater.inflate(R.layout.slide_view, null);
        
        mSlideImageView = (ImageView)mContentView.findViewById(R.id.SlideImageView);
        mSlideImageViewAnimationHelper = (ImageView)mContentView.findViewById(R.id.SlideImageViewAnimationHelper);
        
        mParentActivity = (MainActivity)getActivity();
		
        // Initial slide view icon draw canvas
        mIconDrawContainer = (AbsoluteLayout)mContentView.findViewById(R.id.IconDrawContainer);
        
        Display display = getActivity().getWindowManager().getDefaultDisplay(); 
        int width = display.getWidth();
        // Height is three quarters of the width, e.g. width 1280 gives height 960. The three views
        // share these params so they overlap exactly, which lets touch coordinates on the image be
        // used directly in the icon container.
        int height = width  * 3 / 4;
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(width, height);
        mSlideImageView.setLayoutParams(params);
        mSlideImageViewAnimationHelper.setLayoutParams(params);
        mIconDrawContainer.setLayoutParams(params);
        
        mSlideImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Whatever the detector returns is passed back as whether the touch was consumed.
				return mGestureDetectorPortrait.onTouchEvent(event);
			}
        	
        });

        
        return mContentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // HandleAnotationIconInsert reads the selected icon from this fragment, so it must be
        // found before touches are handled.
        mMultiViewFragment = (MultiViewFragment) mParentActivity.getFragmentManager()
                .findFragmentById(R.id.multi_view_fragment);
	}

    
	public void updateImageUI(byte[] imageData, SlideInfo slideInfo) {
		int slideIdx;
		slideIdx= slideInfo.getCurSlide();
		// The array is compared by reference, not by content. Direction: moving forward (e.g.
		// slide 3 to 4, or the first call with lastSlideIdx -1) gives -1, so the old image leaves
		// to the left and the new one enters from the right; going back gives 1.
		if((slideIdx != lastSlideIdx) || lastImageData!=imageData) {
			ObjectAnimator anim_out=null;
			int leftOrRight = slideIdx > lastSlideIdx ? -1 : 1;
			
			// setup animation_out if necessary
			if(curBitmap!=null && slideIdx != lastSlideIdx ) {
				mSlideImageViewAnimationHelper.setImageBitmap(curBitmap);
				anim_out = ObjectAnimator.ofFloat(mSlideImageViewAnimationHelper, "translationX", 0, 
						mSlideImageViewAnimationHelper.getWidth()*leftOrRight);
				final View myView = mSlideImageViewAnimationHelper;
				anim_out.addListener(new AnimatorListenerAdapter() {
					@Override 
					public void onAnimationStart(Animator animation) {
						myView.setVisibility(View.VISIBLE);
					}
					@Override 
					public void onAnimationEnd(Animator animation) {
						myView.setVisibility(View.GONE);
                    }
				});
			}
			
			//setup image_in
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize=1;
			// When only the data changed but the index is the same, the image is replaced without
			// any animation.
			curBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length,opts);
			mSlideImageView.setImageBitmap(curBitmap);
			
			if(slideIdx != lastSlideIdx){
				ObjectAnimator anim_in=ObjectAnimator.ofFloat(mSlideImageView,"translationX", 
						mSlideImageView.getWidth()*leftOrRight*-1,0);
				
				// anim_in is always set here, so the else branch runs whenever there is no
				// outgoing animation, such as for the first image shown.
				if(anim_out!=null) {
					AnimatorSet animSet = new AnimatorSet();
					animSet.playTogether(anim_out, anim_in);
					animSet.start();
				} else if(anim_in!=null) {
					anim_in.start();
				}
			}
			
			lastSlideIdx=slideIdx;
			
		}
		
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			MyLog.debug(String.format("onFling: (X1 = %s, Y1=%s)", e1.getX(),e1.getY() ));
			MyLog.debug(String.format("onFling: (X2 = %s, Y2=%s)", e2.getX(),e2.getY() ));
			MyLog.debug(String.format("onFling: (velocityX = %s, velocityY=%s)", velocityX,velocityY ));
			// Only the horizontal start and end positions decide the page: a left-to-right fling
			// goes back, and anything else, including a purely vertical fling, goes forward.
			// Velocity is only logged.
			if(e1.getX()<e2.getX()) {
				mParentActivity.GotoPreviousPage();
			} else {
				mParentActivity.GotoNextPage();
			}
			
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mParentActivity.GotoNextPage();
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			MyLog.debug(String.format("onDown: (X = %s, Y=%s)", e.getX(),e.getY() ));
			 
			// Every down event, including the start of a fling or a double tap, attempts an
			// annotation insert.
			HandleAnotationIconInsert(e.getX(),e.getY());
			return false;
		}
	}

	/**
	 * Does nothing when no icon is selected or the touch lies beyond the container's width or
	 * height. x and y are relative to the slide image, which has the container's size; e.g. x 640
	 * in a width of 1280 gives ratio 0.5.
	 */
	private void HandleAnotationIconInsert(float x, float y) {
		if(mMultiViewFragment.mSelectedIconInfo != null) {
			int []loc = new int[2];
			mIconDrawContainer.getLocationOnScreen(loc);
			if(x<mIconDrawContainer.getWidth() && y < mIconDrawContainer.getHeight()) {
				float ratio_x=x/mIconDrawContainer.getWidth();
				float ratio_y=y/mIconDrawContainer.getHeight();
				if( mMultiViewFragment.mSelectedIconInfo.IconType==IconInfo.Type.Pointer1 || 
					mMultiViewFragment.mSelectedIconInfo.IconType==IconInfo.Type.Pointer2) {
					
					// Any earlier pointer is removed before the new one is added.
					if(pointerView != null) mIconDrawContainer.removeView(pointerView);
					pointerView = new ImageView(mParentActivity);
					
					pointerView.setImageResource(mMultiViewFragment.mSelectedIconInfo.IconImageDisplayed);
					
					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
							20, 20, (int)x-10, (int)y-10);
					mIconDrawContainer.addView(pointerView, params);
					
					// notify remote side to draw the pointer
					mParentActivity.networkThread.sendPointerCommand(true, ratio_x, ratio_y, mMultiViewFragment.mSelectedIconInfo.PointerIdx);
					
				} else if(mMultiViewFragment.mSelectedIconInfo.IconType==IconInfo.Type.Word){
					EditText et = new EditText(mParentActivity);
				
					// Runs on every key event from the box: it moves focus away, hides the
					// keyboard, sends the text at the box's top-left as fractions, then removes
					// all annotations, this box included. Returning false lets the box still
					// handle the key itself.
					et.setOnKeyListener(new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							mContentView.requestFocus(); // move cursor out of this textbox
							//handle keyboard
							InputMethodManager imm = (InputMethodManager) 
							mParentActivity.getSystemService (Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(),0);
							 
							// handle the position
							float ratio_x=(float)v.getLeft()/mIconDrawContainer.getWidth();
							float ratio_y=(float)v.getTop()/mIconDrawContainer.getHeight();
							// send the label text
							mParentActivity.networkThread.sendLabelCommand(true, ratio_x, ratio_y, ((EditText)v).getText().toString());
							// clear icons
							ClearAnotationIcons();
							return false;
						}
					});
					et.setTextColor(getResources().getColor(R.color.color_red));
					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
							AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, 
							(int)x, 
							(int)y );
					mIconDrawContainer.addView(et, params);
					mAddedIconList.add(et);
					
					et.requestFocus();
					InputMethodManager imm = (InputMethodManager)mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					// SHOW_FORCED asks for the keyboard to open so text can be typed right away.
					imm.showSoftInput(et,InputMethodManager.SHOW_FORCED);
				} else {
					// now is symbols like ellips or rect
					ImageView iv = new ImageView(mParentActivity);		
					
					iv.setImageResource(mMultiViewFragment.mSelectedIconInfo.IconImageDisplayed);
					
					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
							40, 40, (int)x-20, (int)y-20);
					mIconDrawContainer.addView(iv, params);
					// Tracked like labels so ClearAnotationIcons removes shapes too.
					mAddedIconList.add(iv);
					
					// notify remote side to draw
					mParentActivity.networkThread.sendShapeCommand(true, ratio_x, ratio_y, 
							mMultiViewFragment.mSelectedIconInfo.PointerIdx);	
				}
			}
		}
	}
	
	/**
	 * Removes all tracked labels and shapes and the pointer from the container, and empties the
	 * tracked list.
	 */
	public void ClearAnotationIcons() {
		for(int i=0;i<mAddedIconList.size();i++) {
			View v = mAddedIconList.get(i);
			mIconDrawContainer.removeView(v);
		}
		mAddedIconList.clear();
		if(pointerView!=null) mIconDrawContainer.removeView(pointerView);
	}
}
