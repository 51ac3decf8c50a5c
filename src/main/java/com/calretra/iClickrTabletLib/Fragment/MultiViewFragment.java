/*
 * Hosts a panel area that shows one sub-panel at a time: speaker notes, a preview of the next
 * slide, a touch pad that drives the remote pointer, a thumbnail gallery for jumping to a slide,
 * or a gallery of annotation icons. The parent activity pushes content in through the public
 * setters and chooses the panel with Show. Show sends pointer commands over the activity's network
 * thread when the touch pad is entered or left, then hands the chosen view to setCurView, which
 * slides panels in and out. Touch pad gestures become mouse movement and click commands, and
 * gallery taps become jump-to and clear commands.
 */
package com.calretra.iClickrTabletLib.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calretra.iClickrTabletLib.Adapters.AnnotationIconAdapter;
import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iclickr2.data.IconInfo;
import com.calretra.iclickr2.ui.ImageAdapter;
import com.calretra.iclickr2.util.Constants;
import com.calretra.iclickr2.util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class MultiViewFragment extends Fragment 
{	
	/**
	 * Panel choices for Show; None hides the current panel and shows nothing in its place.
	 */
	public enum MultiViewShowingType 
	{
		Notes,
		NextSlide,
		TouchPad,
		JumpToSlide,
		AnnotationIcons,
		None
	}
	
	private MainActivity mParentActivity;
	private View mContentView;
	/**
	 * The panel now on screen, or null before the first Show or after Show(None); it is compared
	 * against the panel fields to decide which pointer commands to send.
	 */
	private View mCurView = null;
	/**
	 * The panel that was current before the last setCurView, so a jump-to-slide tap can return to
	 * it.
	 */
	private View mLastView = null;
	private ImageView mNextSlideImageView;
	/**
	 * Starts at -1, so the first SetNextSlideImage call with any real index always decodes its
	 * image.
	 */
	private int mLastSlideIdx = -1;
	private TextView mSlideNotesView;
	private ScrollView mSlideNotesScrollView;
	private LinearLayout mTouchPadView;
	private LinearLayout mJumpToSlideView;
	private Gallery mSlideGallery;
	private Gallery mAnnotationGallery;

    /**
     * One entry per slide, with null placeholders for slides whose thumbnails have not arrived
     * yet; the gallery adapter is built over this list.
     */
    private ArrayList<byte[]> mSlideGalleryImageList;
    private List<IconInfo> mAnnotationIconInfoList;
    
    public IconInfo mSelectedIconInfo = null;

    /**
     * Set by a fling on the slide gallery and cleared each time the jump-to-slide panel is shown;
     * while set, SetGallerySelectionIdx leaves the gallery where the user flung it.
     */
    public boolean mFlingOccuredOnGallery = false;
	private ImageView touchPadView;
    
    private SlideViewFragment mSlideViewFragment;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.multi_view, null);
		mParentActivity = (MainActivity)getActivity();

		mNextSlideImageView = (ImageView)mContentView.findViewById(R.id.SlideImageView);
		mSlideNotesView = (TextView)mContentView.findViewById(R.id.SlideNotesView);
		mSlideNotesScrollView = (ScrollView)mContentView.findViewById(R.id.SlideNotesScrollView);		
		mTouchPadView = (LinearLayout)mContentView.findViewById(R.id.MouseLayoutView);
		mJumpToSlideView = (LinearLayout)mContentView.findViewById(R.id.JumpToSlideView);	
		mSlideGallery = (Gallery)mContentView.findViewById(R.id.Gallery01);
		mAnnotationGallery = (Gallery)mContentView.findViewById(R.id.AnnotationGallery);
		
		// Screen metrics size the gallery thumbnails at one fifth of the screen height, e.g. 800
		// pixels high gives 160.
		DisplayMetrics dm = new DisplayMetrics();			
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		//set the touch pad
		touchPadView = (ImageView)mContentView.findViewById(R.id.MouseTouchPadView);
		ImageButton leftButton = (ImageButton)mContentView.findViewById(R.id.MouseButtonLeft);
		leftButton.setOnClickListener(touchPadLeftClickListener);
		ImageButton rightButton = (ImageButton)mContentView.findViewById(R.id.MouseButtonRight);
		rightButton.setOnClickListener(touchPadRightClickListener);

		SeekBar sensitivitySeekBar = (SeekBar)mContentView.findViewById(R.id.SensitivitySeekBar);
		// The stored sensitivity, default 50, is written back on every progress change, and
		// handleMouseMovement reads it on every move, so a change applies to the next drag.
		sensitivitySeekBar.setProgress(mParentActivity.mSettings.getInt(Constants.MOUSE_SENSITIVITY, 50));
		sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) 
			{
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) 
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				mParentActivity.mSettings.edit().putInt(Constants.MOUSE_SENSITIVITY, progress).commit();
			}
		});

		touchPadView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Every touch goes to the touch pad gesture detector, whose onDown returns true so
				// the rest of the gesture keeps arriving.
				return mGestureDetectorTouchPad.onTouchEvent(event);
			}	
		});

    	//set the jump-to-slide gallery view
        mSlideGalleryImageList = new ArrayList<byte[]>();
        mSlideGallery.setAdapter(new ImageAdapter(getActivity(), mSlideGalleryImageList, dm.heightPixels / 5, 1));
        mSlideGallery.setOnItemClickListener(slideGalleryItemClickListener);
        if (mLastSlideIdx < mSlideGallery.getCount())
        {
        	mSlideGallery.setSelection(mLastSlideIdx);
        }

        mSlideGallery.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// The gallery detector returns false for all events, so the Gallery still does its
				// own scrolling and item clicks; the detector only records flings.
				return mGestureDetectorGallery.onTouchEvent(event);
			}	
		});
        
        //Set the annotation icon view
        mAnnotationIconInfoList = new ArrayList<IconInfo>();
        AnnotationIconAdapter adapter = new AnnotationIconAdapter(getActivity(), mAnnotationIconInfoList, mSelectedIconInfo);
        mAnnotationGallery.setAdapter(adapter);
        mAnnotationGallery.setOnItemClickListener(annotationGalleryItemClickListener);

        // Before layout the content height is 0, so the first panel's slide-in starts and ends at
        // 0 and the notes simply appear.
        Show(MultiViewShowingType.Notes);
		return mContentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		// Looked up only after the activity exists; the annotation Cancel icon uses it to clear
		// icons drawn on the slide view.
		mSlideViewFragment = (SlideViewFragment)mParentActivity.getFragmentManager().findFragmentById(R.id.slide_view_fragment);
	}

	private AdapterView.OnItemClickListener slideGalleryItemClickListener = new AdapterView.OnItemClickListener() 
	{
    	@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    	{
    		// Gallery positions are zero-based, while the jump command takes one-based slide
    		// numbers.
    		int slideIdx = position + 1;
			// A tap past the fifteenth thumbnail, e.g. position 15 giving slide 16, opens dialog
			// 15 instead of jumping and leaves the panel open.
			if (slideIdx > 15)
			{
				mParentActivity.showDialog(15);
				return;
			}
			
    		mParentActivity.networkThread.sendJumpToCommand(true, slideIdx);
    		// Returns to whichever panel was showing before the jump-to-slide view; the touch pad
    		// puts the remote side back in pointer mode 2, as Show does.
    		if (mLastView == mTouchPadView) mParentActivity.networkThread.sendPointerCommand(true, -1, -1, 2);
    		setCurView(mLastView);
		}
	};

	private AdapterView.OnItemClickListener annotationGalleryItemClickListener = new AdapterView.OnItemClickListener() 
    {
    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    	{
    		// A Cancel icon clears annotations both on the local slide view and on the remote
    		// side, and leaves no icon selected; any other icon becomes the selection.
    		IconInfo selectedIcon = mAnnotationIconInfoList.get(position);
    		
    		if (selectedIcon.IconType == IconInfo.Type.Cancel)
    		{
    			mSlideViewFragment.ClearAnotationIcons();
    			mParentActivity.networkThread.sendClearCommand(true);
    			selectedIcon = null;
    		}
    		else if (selectedIcon.IconType == IconInfo.Type.Pointer1)
    		{
    		}
    		else if (selectedIcon.IconType == IconInfo.Type.Pointer2)
    		{
    		}

    		mSelectedIconInfo = selectedIcon;
    	}
    };

    private View.OnClickListener touchPadLeftClickListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			if (mParentActivity.networkThread != null)
			{
    			// Button argument 0 is sent by the left button and 1 by the right; nothing is sent
    			// when there is no network thread.
    			mParentActivity.networkThread.sendMouseClickCommand(true, 0);
			}
		}
	};


	private View.OnClickListener touchPadRightClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if (mParentActivity.networkThread != null)
			{
    			mParentActivity.networkThread.sendMouseClickCommand(true, 1);
			}
		}
	};

	private GestureDetector mGestureDetectorTouchPad = new GestureDetector(new GestureDetector.OnGestureListener() 
	{
		// The last touch position, against which the next move is measured; onDown and onShowPress
		// reset it so each drag starts from where the finger went down.
		private float lastX;
		private float lastY;
		private long lastScrollTime = 0;

		@Override
		public boolean onSingleTapUp(MotionEvent e) 
		{
			MyLog.debug("mGestureDetectorTouchPad onSingleTapUp");
			return true;
		}
		
		@Override
		public void onShowPress(MotionEvent e) 
		{
			MyLog.debug("mGestureDetectorTouchPad onShowPress");
			lastX = e.getX();
			lastY = e.getY();
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		{
			MyLog.debug("mGestureDetectorTouchPad onScroll");
			// Only the latest event is used; the detector's distance arguments are ignored in
			// favour of the stored last position.
			handleMouseMovement(e2);
			
			return true;
		}
		
		private void handleMouseMovement(MotionEvent e)
		{
			long curTime = System.currentTimeMillis();
			
			// The 0 to 100 setting maps to 0.0 to 1.0, and the factor is 3 raised to twice that
			// minus one: 50 gives 1, 100 gives 3 and 0 gives one third.
			float sensitivity = (float)(1.0 * mParentActivity.mSettings.getInt(Constants.MOUSE_SENSITIVITY, 50) / 100.0);
			double factor = Math.pow(3.0, 2.0f * sensitivity - 1.0f);
			// Scaled by the pad size against a 728 by 488 reference, e.g. a 1456-wide pad doubles
			// the horizontal distance.
			double x_displacement = (e.getX() - lastX) * touchPadView.getWidth() / 728.0f * factor;
			double y_displacement = (e.getY() - lastY) * touchPadView.getHeight() / 488.0f * factor;
			if (mParentActivity.networkThread != null)
			{
				mParentActivity.networkThread.sendMouseMovementCommand(true, (float) x_displacement, (float) y_displacement);
			}

			lastScrollTime = curTime;
			// The position is updated after sending, so each command carries only the movement
			// since the previous event and not the total since the touch began.
			lastX = e.getX();
			lastY = e.getY();
		}
		
		@Override
		public void onLongPress(MotionEvent e) 
		{
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			// Flings are not turned into pointer motion; the drag already moved the pointer
			// through onScroll.
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) 
		{
			MyLog.debug("mGestureDetectorTouchPad onDown");
			lastX = e.getX();
			lastY = e.getY();
			return true;
		}
	});
	
	private GestureDetector mGestureDetectorGallery = new GestureDetector(new GestureDetector.OnGestureListener() 
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e) 
		{
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) 
		{
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
		{
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) 
		{
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			MultiViewFragment.this.mFlingOccuredOnGallery = true;
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) 
		{
			return false;
		}
	});
	
	/**
	 * Repeated calls for the same slide index skip the bitmap decode; inSampleSize 1 decodes at
	 * full resolution.
	 */
	public void SetNextSlideImage(byte[] imageData, int slideIdx)
	{
		if (slideIdx != mLastSlideIdx)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
			mNextSlideImageView.setImageBitmap(bitmap);
			mLastSlideIdx = slideIdx;
		}
	}

	public void SetNotes(String notes, int fontSize, int fontColor)
	{
		mSlideNotesView.setText(notes);
		mSlideNotesView.setTextSize(fontSize);
		// fontColor indexes Constants.FONT_COLORS, so it must lie inside that array; the size is
		// passed to setTextSize in its default scaled-pixel unit.
		mSlideNotesView.setTextColor(getResources().getColor(Constants.FONT_COLORS[fontColor]));
	}
	
	/**
	 * Resets the thumbnail list to totalSlides null placeholders and rebuilds the adapter so the
	 * gallery shows that many empty items.
	 */
	public void ClearGalleryImageList(int totalSlides)
	{
		mSlideGalleryImageList.clear();
		for (int i = 0; i < totalSlides; i++)
		{
			mSlideGalleryImageList.add(null);
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		mSlideGallery.setAdapter(new ImageAdapter(getActivity(), mSlideGalleryImageList, dm.heightPixels / 5, 1));
        
	}
	
	public void AddToGallery(byte[] imageData, int slideIdx, int totalSlides) 
	{
		// Pads the list with nulls up to totalSlides, e.g. size 3 and totalSlides 5 adds two, so
		// slideIdx can be set directly; slideIdx must still be below the padded size or set
		// throws.
		for (int i = mSlideGalleryImageList.size(); i < totalSlides; i++)
		{
			mSlideGalleryImageList.add(null);
		}

		if (imageData != null && slideIdx >= 0)
		{
			mSlideGalleryImageList.set(slideIdx, imageData);
	        
	        DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			// A new adapter is built each time a thumbnail arrives, so the gallery redraws with
			// the new image.
			mSlideGallery.setAdapter(new ImageAdapter(getActivity(), mSlideGalleryImageList, dm.heightPixels / 5, 1));            		
		}
        
        // The selection follows the slide just received when that index exists in the gallery.
        if (slideIdx < mSlideGallery.getCount() && slideIdx >= 0)
        {
        	mSlideGallery.setSelection(slideIdx);
        }
        
        // trim the list down to totalSlides entries, removing from the end
        for (int i = mSlideGalleryImageList.size() - 1; i >= totalSlides; i--)
        {
        	// If the slide count shrank, e.g. from 5 to 2, entries from index 4 down to 2 are
        	// removed after the selection has been set.
        	mSlideGalleryImageList.remove(i);
        }
	}
	
	public void SetGallerySelectionIdx(int slideIdx)
	{
		if (!MultiViewFragment.this.mFlingOccuredOnGallery && slideIdx < mSlideGallery.getCount() && slideIdx >= 0)
        {
        	mSlideGallery.setSelection(slideIdx);
        }
		
	}
	
	public void Show(MultiViewShowingType type)
	{
		// Entering the touch pad sends a pointer command with mode 2, and leaving it sends mode 0;
		// moves between two other panels send nothing.
		if (type == MultiViewShowingType.TouchPad && mCurView != mTouchPadView)
		{
			if (mParentActivity.networkThread != null)
			{
				mParentActivity.networkThread.sendPointerCommand(true, -1, -1, 2);
			}
		}
		else if (type != MultiViewShowingType.TouchPad && mCurView == mTouchPadView)
		{
			if (mParentActivity.networkThread != null)
			{
				mParentActivity.networkThread.sendPointerCommand(true, -1, -1, 0);
			}
		}

		switch(type)
		{
			case Notes:
				setCurView(mSlideNotesScrollView);
				break;
			case TouchPad:
				// Showing the touch pad when it is already current does nothing, so no slide-out
				// and slide-in runs.
				if (mCurView != mTouchPadView)
				{
					if (mParentActivity.networkThread != null)
					{
						mParentActivity.networkThread.sendPointerCommand(true, -1, -1, 2);
					}
					setCurView(mTouchPadView);
				}
				break;
			case NextSlide:
				setCurView(mNextSlideImageView);
				break;
			case JumpToSlide:
				// Clearing the fling flag here lets SetGallerySelectionIdx follow the presentation
				// again until the user flings the gallery.
				mFlingOccuredOnGallery = false;
				setCurView(mJumpToSlideView);
				break;
			case AnnotationIcons:
				setCurView(mAnnotationGallery);
				break;
			default:
				setCurView(null);
				break;
		}
	}
	
	public void SetAnnotationIconList(List<IconInfo> iconList)
	{
		// The list is used directly by the adapter, and the click listener indexes into it by
		// gallery position.
		mAnnotationIconInfoList = iconList;
		AnnotationIconAdapter adapter = new AnnotationIconAdapter(getActivity(), mAnnotationIconInfoList, mSelectedIconInfo);
        mAnnotationGallery.setAdapter(adapter);
	}
	
	/**
	 * Animates the change of panel: the old one slides down by the content height and is hidden
	 * when done, then the new one is made visible and slides up into place.
	 */
	private void setCurView(View v)
	{
		ObjectAnimator anim_in = null;
		ObjectAnimator anim_out = null;
		if (mCurView != null)
		{
			// Hiding only at the end of the animation keeps the outgoing panel on screen while it
			// moves.
			anim_out = ObjectAnimator.ofFloat(mCurView, "translationY", 0,  mContentView.getHeight());

			final View myView = mCurView;
			anim_out.addListener(new AnimatorListenerAdapter()
			{
				public void onAnimationEnd(Animator animation)
				{
					myView.setVisibility(View.GONE);
				}
			});
		}
		
		if (v != null)
		{
			anim_in = ObjectAnimator.ofFloat(v, "translationY", mContentView.getHeight(), 0);			   
			
			final View myView = v;
			anim_in.addListener(new AnimatorListenerAdapter()
			{
				public void onAnimationStart(Animator animation)
				{
					myView.setVisibility(View.VISIBLE);
				}
			});
		}
		
		if(anim_in != null && anim_out != null)
		{
			AnimatorSet animSet = new AnimatorSet();
			// Playing in sequence means the new panel starts moving only after the old one has
			// left.
			animSet.playSequentially(anim_out, anim_in);
			animSet.start();
		}
		else if (anim_out != null)
		{
			anim_out.start();
		}
		else if (anim_in != null)
		{
			anim_in.start();
		}
		
		// The bookkeeping is updated at once, before the animations finish, so Show sees the new
		// panel straight away.
		mLastView = mCurView;
		mCurView = v;
	}
}
