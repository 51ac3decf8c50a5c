/*
 * Runs the screen for a live presentation controlled from the phone. A background network thread
 * connects to the presentation server, reads comma-separated command lines and turns each one into
 * a Handler message, and the Handler updates the slide image, notes, thumbnail gallery, preload
 * bar and countdown on the main thread. User input flows the other way: gestures, buttons and menu
 * items call send methods on that same thread object. The SlideInfo object is created or updated
 * by the network thread and read by the UI code whenever a slide or image message arrives.
 * Navigation, the menu and the notes toggle stay inactive until the alarm activity returns OK.
 * Rotating to landscape switches to an annotation layout with an icon list and a touch pad that
 * send pointer, shape, label and mouse commands.
 */
package com.calretra.iclickr2.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.data.ConnectInfo;
import com.calretra.iclickr2.data.IconInfo;
import com.calretra.iclickr2.data.SlideInfo;
import com.calretra.iclickr2.data.TimerInfo;
import com.calretra.iclickr2.ui.IconListAdapter;
import com.calretra.iclickr2.ui.ImageAdapter;
import com.calretra.iclickr2.util.AudioRecorder;
import com.calretra.iclickr2.util.Constants;
import com.calretra.iclickr2.util.LiveScreenUpdateCallBack;
import com.calretra.iclickr2.util.LiveScreenUpdateUtil;
import com.calretra.iclickr2.util.MyLog;
import com.calretra.iclickr2.util.NetworkThread;
import com.calretra.iclickr2.util.SoundUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Activity for the running show. It is also the LiveScreenUpdateCallBack handed to
 * LiveScreenUpdateUtil in onCreate, and SendScreenCapRequest is that callback's entry point.
 */
@SuppressLint("UseValueOf")
public class MainView extends AbstractView implements LiveScreenUpdateCallBack {

	/**
	 * Passed as the first argument of many send calls. It is never reassigned in this class, so
	 * those calls always pass true.
	 */
	private boolean registered = true;
	/**
	 * Created and started in onCreate. All server traffic goes through this object, and its
	 * shutdownRequested flag also tells the handler whether a lost connection was expected.
	 */
	private CurrentThread networkThread = null;

	// main view ---------------------------------------
	private AlertDialog menuDialog;
	/**
	 * Assigned only in onCreateDialog for DIALOG_WAIT. onCreate shows that dialog right after
	 * starting the network thread, so the handler cases that cancel it find it already set.
	 */
	private ProgressDialog dialogWait;
	/**
	 * Overlay in the landscape layout that holds annotation views. Its screen position and size
	 * turn touch points into the 0..1 ratios sent to the server.
	 */
	private AbsoluteLayout iconDrawContainer;
	private LinearLayout mouseLayoutView;
	/**
	 * Bitmap currently shown in the portrait slide view. On a slide change it becomes the outgoing
	 * image on the animation helper, and its width and height give the aspect ratio used to size
	 * the landscape image.
	 */
	private Bitmap curBitmap;

	private ImageView slideImageView;
	/**
	 * Holds the previous bitmap during a slide change, so the old and new slides can run the same
	 * animation side by side.
	 */
	private ImageView slideImageViewAnimationHelper;
	private TextView slideNotesView;

	private TextView tvFileName;
	private TextView tvSlides;
	private TextView tvAlertTime;
	private TextView tvCurrentSelectSlides;
	private TextView tvShowMode;

	// jump to slide view
	private View jumpToSlideView;
	/**
	 * Set by the first fling made while the jump-to-slide gallery is open. While it is set,
	 * arriving thumbnails no longer move the gallery selection, so the user's own scrolling is
	 * kept. It is reset each time the gallery is opened.
	 */
	private boolean flingOccuredOnGallery;
	private Gallery gallery;
	/**
	 * Backs the gallery adapter, with one entry per slide: index i holds slide i+1. An entry stays
	 * null until that slide's image arrives.
	 */
	private ArrayList<byte[]> imageList;

	// preload view
	private View preloadView;
	private TextView preloadTextView;
	private ProgressBar preloadProgressBar;
	private ListView iconListView;
	/**
	 * Filled by the network thread on CONNECTED with the Windows or the Mac icon list. It is null
	 * before that, which is why the landscape code checks it before building an adapter.
	 */
	private List<IconInfo> iconInfoList = null;
	private LiveScreenUpdateUtil mLiveScreenUpdateUtil;

	// current slide info
	private SlideInfo slideInfo;
	/**
	 * Countdown length taken from the alarm activity's result. It is set only when the hour or the
	 * minute is positive.
	 */
	private TimerInfo timerInfo;
	/**
	 * Countdown thread. While it is alive, READY and preload completion do not open the alarm view
	 * again.
	 */
	private Thread threadClick;
	private byte[] lastImageData = null;
	/**
	 * 1-based index of the slide last animated into the portrait view. The value -1 means none
	 * yet. The new index is compared with this one to pick the slide direction.
	 */
	private int lastSlideIdx = -1;
	/**
	 * True while preloading is enabled and not every slide image is cached. It holds back the
	 * alarm view until the last image arrives.
	 */
	private boolean mPreloading = false;

	private ImageView touchPadView;

	// containers
	private LinearLayout linearLayoutVertical;
	private LinearLayout linearLayoutHorizotal;
	private ImageView slideImageLandscape;

	private Vibrator vibrator;

	/**
	 * False until the alarm activity returns RESULT_OK, and set back to false on CONNECTED. While
	 * it is false, the menu, the notes toggle, navigation and orientation handling do nothing, and
	 * back uses the default behaviour.
	 */
	private boolean mAlarmViewDone = false;
	/**
	 * Set from the CONNECTED line and used only to choose between the Windows and the Mac icon
	 * list.
	 */
	private NetworkThread.CLIENT_OS serverOs;

	// audio
	private AudioRecorder mAudioRecorder;

	/**
	 * Portrait detector attached to the slide image. A horizontal fling changes the slide; all
	 * other gestures are ignored.
	 */
	private GestureDetector mGestureDetectorPortrait = new GestureDetector(new OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Both branches return false without navigating. The only lasting effect is setting
			// flingOccuredOnGallery on the first fling.
			if (MainView.this.jumpToSlideView.isShown()) {
				// While the jump-to-slide gallery is shown, flings scroll the
				// gallery instead of changing slides.
				if (MainView.this.flingOccuredOnGallery == false) {
					MainView.this.flingOccuredOnGallery = true;
					return false;
				}
				else {
					return false;
				}

			}
			// Finger moving right (e1.x < e2.x) goes back. Moving left, or equal x, goes forward.
			// Example: a drag from x=300 to x=100 calls gotoNextPage.
			if (e1.getX() < e2.getX()) {
				MainView.this.gotoPreviousPage();
			} else {
				MainView.this.gotoNextPage();
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	});

	/**
	 * Landscape detector attached to the slide image in onConfigurationChanged. A touch-down
	 * places the selected annotation icon, unless no icon is selected or the selection is the
	 * Pointer2 touch pad.
	 */
	private GestureDetector mGestureDetectorLandscape = new GestureDetector(new OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			MyLog.debug("mGestureDetectorLandscape onDown");
			if (MainView.this.mSelectedIconInfo != null
					&& MainView.this.mSelectedIconInfo.IconType != IconInfo.Type.Pointer2) {
				MainView.this.HandleAnotationIconInsert(e.getX(), e.getY());
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	});

	/**
	 * Touch pad detector used only while Pointer2 is selected, turning drags into relative mouse
	 * movements. lastX, lastY and lastScrollTime belong to this listener instance alone.
	 */
	private GestureDetector mGestureDetectorTouchPad = new GestureDetector(new OnGestureListener() {

		private float lastX;
		private float lastY;
		private long lastScrollTime = 0;

		// Throttled movement sender: it sends at most once every 500 ms, measuring each move from
		// the last point it sent, with the same scaling as onScroll.
		private void handleMouseMovement(MotionEvent e) {
			if (MainView.this.mSelectedIconInfo != null
					&& MainView.this.mSelectedIconInfo.IconType == IconInfo.Type.Pointer2) {
				long curTime = System.currentTimeMillis();
				if ((curTime - lastScrollTime) > 500) {

					// The stored sensitivity ranges over 0..100 (default 50) and maps to 0.0..1.0.
					// The factor 3^(2s-1) then gives 1/3 at 0, 1 at 50 and 3 at 100.
					float sensitivity = (float) (1.0 * MainView.this.mSettings.getInt(Constants.MOUSE_SENSITIVITY, 50) / 100.0);
					double factor = Math.pow(3.0, 2 * sensitivity - 1);
					// The finger delta is scaled by the pad's size relative to a 728x488
					// reference. Example: pad width 364, a move of 10 px and factor 1 give
					// 10*364/728 = 5.0.
					double x_displacement = (e.getX() - lastX) * MainView.this.touchPadView.getWidth() / 728.0F * factor;
					double y_displacement = (e.getY() - lastY) * MainView.this.touchPadView.getHeight() / 488.0F * factor;

					if (networkThread != null) {
						networkThread.sendMouseMovementCommand(true, (float) x_displacement, (float) y_displacement);
					}

					lastScrollTime = curTime;
					lastX = e.getX();
					lastY = e.getY();
				}
			}
		}

		@Override
		public boolean onDown(MotionEvent e) {
			MyLog.debug("mGestureDetectorTouchPad onDown");
			// only a pointer 2 can do this
			if (MainView.this.mSelectedIconInfo != null
					&& MainView.this.mSelectedIconInfo.IconType == IconInfo.Type.Pointer2) {
				lastX = e.getX();
				lastY = e.getY();
			}

			// Returning true makes the touch listener report the down as consumed, so the view
			// keeps receiving the rest of the gesture and onScroll fires.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			MyLog.debug("mGestureDetectorTouchPad onScroll");

			// only a pointer 2 can do this
			if (MainView.this.mSelectedIconInfo != null
					&& MainView.this.mSelectedIconInfo.IconType == IconInfo.Type.Pointer2) {

				float sensitivity = (float) (1.0 * MainView.this.mSettings.getInt(Constants.MOUSE_SENSITIVITY, 50) / 100.0);
				double factor = Math.pow(3.0, 2 * sensitivity - 1);
				// Measured from the gesture's first down event (e1), not from the previous scroll,
				// so each call sends the total offset from where the finger landed. Example with
				// width 728 and factor 1: down at x=100, then x=130 sends 30, then x=140 sends 40.
				double x_displacement = (e2.getX() - e1.getX()) * MainView.this.touchPadView.getWidth() / 728.0F * factor;
				double y_displacement = (e2.getY() - e1.getY()) * MainView.this.touchPadView.getHeight() / 488.0F * factor;

				if (networkThread != null) {
					networkThread.sendMouseMovementCommand(true, (float) x_displacement, (float) y_displacement);
				}
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			MyLog.debug("mGestureDetectorTouchPad onShowPress");

			// only a pointer 2 can do this
			if (MainView.this.mSelectedIconInfo != null
					&& MainView.this.mSelectedIconInfo.IconType == IconInfo.Type.Pointer2) {

				lastX = e.getX();
				lastY = e.getY();
			}

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			MyLog.debug("mGestureDetectorTouchPad onSingleTapUp");
			return true;
		}
	});

	// click listeners ---------------------------------------

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The menu opens only once the alarm activity has returned OK.
			if (MainView.this.mAlarmViewDone) {
				MainView.this.showDialog(Constants.DIALOG.DIALOG_MENU);
			}
		}
	};

	private View.OnClickListener previousClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainView.this.gotoPreviousPage();
		}
	};

	// toggles between the slide image and its notes
	private View.OnClickListener notesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (MainView.this.mAlarmViewDone) {
				// The gallery is hidden first, so the toggle always lands on either the slide
				// image or the notes.
				MainView.this.jumpToSlideView.setVisibility(View.INVISIBLE);
				if (MainView.this.slideImageView.getVisibility() == View.VISIBLE) {
					MainView.this.slideNotesView.setVisibility(View.VISIBLE);
					MainView.this.slideNotesView.bringToFront();
					MainView.this.slideImageView.setVisibility(View.INVISIBLE);
				} else {
					MainView.this.slideImageView.setVisibility(View.VISIBLE);
					MainView.this.slideImageView.bringToFront();
					MainView.this.slideNotesView.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainView.this.gotoNextPage();
		}
	};

	private View.OnClickListener switchPptClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The chosen file comes back through onActivityResult under REQUEST_SELECT_FILE, which
			// sends the load command.
			MainView.this.menuDialog.cancel();
			MainView.this.showFileSelectView();
		}
	};

	private View.OnClickListener jumpToSlideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainView.this.menuDialog.cancel();
			MainView.this.jumpToSlideView.setVisibility(View.VISIBLE);
			MainView.this.flingOccuredOnGallery = false;
			MainView.this.jumpToSlideView.bringToFront();
			// getCurSlide is 1-based, so position cur-1 is selected. The check skips selection
			// when the gallery has fewer entries, for example before READY has filled it.
			if (MainView.this.slideInfo.getCurSlide() - 1 < MainView.this.gallery.getCount()) {
				MainView.this.gallery.setSelection(MainView.this.slideInfo.getCurSlide() - 1, true);
			}
		}
	};

	private View.OnClickListener blankScreenClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Blanks the remote screen, then shows a dialog whose only button sends the same
			// command with false to restore it.
			MainView.this.networkThread.sendBlankScreenCommand(registered, true);
			MainView.this.menuDialog.cancel();
			MainView.this.showDialog(Constants.DIALOG.DIALOG_BLANK_SCREEN_CANCEL);
		}
	};

	private View.OnClickListener togglePeekModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainView.this.slideInfo.setPeekMode(!MainView.this.slideInfo.isPeekMode());
			// Persisted because newSlideInfo and the options result both read PEEK_MODE from
			// settings, so the choice survives a new SlideInfo.
			MainView.this.mSettings.edit().putBoolean(Constants.PEEK_MODE, MainView.this.slideInfo.isPeekMode()).commit();
			MainView.this.updateSlideInfoUI();
			MainView.this.menuDialog.cancel();
		}
	};

	private View.OnClickListener recordingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainView.this.menuDialog.cancel();
			// Three cases: a recording in progress offers to stop, missing external storage only
			// informs, and otherwise the user is offered to start.
			if (MainView.this.mAudioRecorder.mIsRecording) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
				builder.setMessage("Presentation recording is currently in progress.");
				builder.setTitle("Stop Recording?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MainView.this.mAudioRecorder.StopRecording(MainView.this);
					}
				});
				builder.setCancelable(true);
				builder.create().show();
			} else if (!AudioRecorder.CanRecord()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
				builder.setMessage("Presentation recording requires an external storage (such as SD card).");
				builder.setTitle("External Storage Not Found");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
				builder.setMessage("Presentation recording is currently stopped.");
				builder.setTitle("Start Recording?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The recorder receives the current SlideInfo when it starts.
						MainView.this.mAudioRecorder.StartRecording(MainView.this.slideInfo);
					}
				});
				builder.setCancelable(true);
				builder.create().show();
			}
		}
	};

	private View.OnClickListener optionsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Peek mode and cache clearing from the options screen are applied in onActivityResult
			// under REQUEST_OPTIONS.
			MainView.this.showOptionView();
			MainView.this.menuDialog.cancel();
		}
	};

	private View.OnClickListener endShowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (MainView.this.networkThread != null) {
				// Ends the show on the server, then opens the file picker so another file can be
				// loaded.
				MainView.this.networkThread.sendEndShowCommand(true);
			}
			MainView.this.menuDialog.cancel();
			MainView.this.showFileSelectView();
		}
	};

	private AdapterView.OnItemClickListener galleryItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Gallery positions are 0-based and slides 1-based. Position 14 jumps to slide 15,
			// while position 15 (slide 16) shows dialog 15 instead.
			int slideIdx = position + 1;
			// the lite version only allows the first 15 slides
			if (slideIdx > 15) {
				// Dialog id 15 is the slide-limit notice built in onCreateDialog.
				MainView.this.showDialog(15);
			} else {
				MainView.this.networkThread.sendJumpToCommand(true, slideIdx);
				MainView.this.jumpToSlideView.setVisibility(View.INVISIBLE);
			}
		}
	};

	private View.OnClickListener touchPadLeftClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (MainView.this.networkThread != null) {
				MainView.this.networkThread.sendMouseClickCommand(true, 0);
			}
		}
	};

	private View.OnClickListener touchPadRightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (MainView.this.networkThread != null) {
				MainView.this.networkThread.sendMouseClickCommand(true, 1);
			}
		}
	};

	private AdapterView.OnItemClickListener iconListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			IconInfo info = MainView.this.iconInfoList.get(position);
			// Any choice other than Pointer2 hides the touch pad. Cancel clears the annotations
			// both locally and on the server and leaves nothing selected.
			if (info.IconType != IconInfo.Type.Pointer2) {
				MainView.this.showTouchPadView(false);
			}
			if (info.IconType == IconInfo.Type.Cancel) {
				MainView.this.ClearAnotationIcons();
				MainView.this.networkThread.sendClearCommand(true);
				info = null;
			} else if (info.IconType == IconInfo.Type.Pointer2) {
				// selecting the touch pad pointer again deselects it
				if (MainView.this.mSelectedIconInfo != null
						&& MainView.this.mSelectedIconInfo.IconType == IconInfo.Type.Pointer2) {
					MainView.this.showTouchPadView(false);
					info = null;
				} else {
					MainView.this.showTouchPadView(true);
				}
			}
			// The scroll position is saved because setting a new adapter resets the list. The new
			// adapter receives the selection so the chosen icon is drawn highlighted.
			int x = MainView.this.iconListView.getScrollX();
			int y = MainView.this.iconListView.getScrollY();
			MainView.this.mSelectedIconInfo = info;
			IconListAdapter adapter = new IconListAdapter(MainView.this.iconDrawContainer.getContext(),
					MainView.this.iconInfoList, MainView.this.mSelectedIconInfo);
			MainView.this.iconListView.setAdapter(adapter);
			MainView.this.iconListView.scrollTo(x, y);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this line
		// must stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_view);

		linearLayoutVertical = (LinearLayout) findViewById(R.id.LinearLayoutPortrait);
		linearLayoutHorizotal = (LinearLayout) findViewById(R.id.LinearLayoutLandscape);

		iconDrawContainer = (AbsoluteLayout) findViewById(R.id.IconDrawContainer);
		mouseLayoutView = (LinearLayout) this.findViewById(R.id.MouseLayoutView);

		// buttons
		Button menuButton = (Button) findViewById(R.id.ButtonMenu);
		menuButton.setOnClickListener(this.menuClickListener);

		Button previousButton = (Button) findViewById(R.id.ButtonPrevious);
		previousButton.setOnClickListener(this.previousClickListener);

		Button nextButton = (Button) findViewById(R.id.ButtonNext);
		nextButton.setOnClickListener(this.nextClickListener);

		Button notesButton = (Button) findViewById(R.id.ButtonNotes);
		notesButton.setOnClickListener(this.notesClickListener);

		// slide image
		this.slideImageView = (ImageView) findViewById(R.id.SlideImageView);

		// Only the portrait detector is attached here. The landscape image and touch pad listeners
		// are attached in onConfigurationChanged.
		this.slideImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return MainView.this.mGestureDetectorPortrait.onTouchEvent(event);
			}
		});

		this.slideImageView.setLongClickable(true);

		this.slideImageViewAnimationHelper = (ImageView) findViewById(R.id.SlideImageViewAnimationHelper);

		this.slideImageLandscape = (ImageView) findViewById(R.id.SlideImageViewLandscape);
		this.slideNotesView = (TextView) findViewById(R.id.TextViewNotes);

		// Lets long notes scroll inside the TextView.
		this.slideNotesView.setMovementMethod(new ScrollingMovementMethod());

		// touch pad

		touchPadView = (ImageView) findViewById(R.id.MouseTouchPadView);

		// mouse layout
		ImageButton leftButton = (ImageButton) this.findViewById(R.id.MouseButtonLeft);
		leftButton.setOnClickListener(this.touchPadLeftClickListener);

		ImageButton rightButton = (ImageButton) this.findViewById(R.id.MouseButtonRight);
		rightButton.setOnClickListener(this.touchPadRightClickListener);

		SeekBar sensitivitySeekBar = (SeekBar) this.findViewById(R.id.SensitivitySeekBar);
		// Starts from the stored sensitivity. Each change is saved at once, and the touch pad
		// detector reads the value on every event.
		sensitivitySeekBar.setProgress(mSettings.getInt(Constants.MOUSE_SENSITIVITY, 50));
		sensitivitySeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				MainView.this.mSettings.edit().putInt(Constants.MOUSE_SENSITIVITY, progress).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// status bar
		this.iconListView = (ListView) findViewById(R.id.IconListView);
		this.iconListView.setOnItemClickListener(this.iconListClickListener);

		this.tvFileName = (TextView) findViewById(R.id.TextViewFileName);
		this.tvSlides = (TextView) findViewById(R.id.TextViewCurrentSlides);
		this.tvAlertTime = (TextView) findViewById(R.id.TextViewAlertTime);
		this.tvShowMode = (TextView) findViewById(R.id.TextViewShowMode);

		// jump to slide view
		this.jumpToSlideView = this.findViewById(R.id.JumpToSlideView);
		this.flingOccuredOnGallery = false;
		this.imageList = new ArrayList<byte[]>();
		this.gallery = (Gallery) this.findViewById(R.id.Gallery01);
		// Starts with an empty adapter. READY and each arriving image rebuild it.
		this.UpdateGallery();

		this.gallery.setOnItemClickListener(this.galleryItemClickListener);

		if (lastSlideIdx < this.gallery.getCount()) {
			this.gallery.setSelection(lastSlideIdx);
		}

		// preload view
		this.preloadView = this.findViewById(R.id.PreloadView);
		this.preloadTextView = (TextView) this.findViewById(R.id.PreloadTextView);
		this.preloadProgressBar = (ProgressBar) this.findViewById(R.id.PreloadProgressBar);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Started before the wait dialog is shown. Its messages reach IClickrHandler on the main
		// looper.
		networkThread = new CurrentThread(this.mSettings, ConnectInfo.sharedInstance);
		networkThread.start();

		// onPrepareDialog fills this dialog's title and host message.
		showDialog(Constants.DIALOG.DIALOG_WAIT);

		this.mLiveScreenUpdateUtil = new LiveScreenUpdateUtil(this);
		this.mAudioRecorder = new AudioRecorder();

	}

	@Override
	protected void onDestroy() {
		// Setting shutdownRequested first ends commandLoop's while loop and makes a later
		// PDF_CLOSE message skip the error path. The countdown thread returns when interrupted.
		networkThread.shutdownRequested = true;
		networkThread.destory();
		if (threadClick != null)
			threadClick.interrupt();
		this.mLiveScreenUpdateUtil.StopTimer();
		this.mAudioRecorder.StopRecording(this); // end the audio recording
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// During a presentation, back asks for confirmation. Before that, it behaves normally.
		if (this.mAlarmViewDone) {
			new AlertDialog.Builder(MainView.this)
					.setTitle("Stop the Presentation?")
					.setMessage(
							"Do you want to stop the presentation and exit the app?")
					.setPositiveButton(
							"Stop and Exit",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
                                    // Stop and Exit shuts down the network thread, the live-screen
                                    // timer and the recording, then kills the process.
                                    MainView.super.onBackPressed();
                                    networkThread.shutdownRequested = true;
                                    networkThread.destory();
                                    mLiveScreenUpdateUtil.StopTimer();
                                    mAudioRecorder.StopRecording(MainView.this); // end the audio recording
                                    android.os.Process.killProcess(android.os.Process.myPid());
								}
							})
					.setNeutralButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (this.mAlarmViewDone) {
			// Acts only once the show has started and slide data exists.
			if (this.slideInfo != null) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

					linearLayoutHorizotal.setVisibility(View.VISIBLE);
					linearLayoutVertical.setVisibility(View.GONE);

					int[] loc = new int[2];

					slideImageLandscape.getLocationOnScreen(loc);

					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);

					// The fallback aspect ratio is 320x240 until a slide bitmap has been decoded.
					int prop_w = 320;
					int prop_h = 240;

					if (this.curBitmap != null) {
						prop_w = this.curBitmap.getWidth();
						prop_h = this.curBitmap.getHeight();
					}

					int h = dm.heightPixels - loc[1];
					// Height fills the screen below the image's top edge, and width follows the
					// bitmap's aspect ratio. Example: screen height 480, top at 80 and a 1024x768
					// bitmap give h=400 and w=400/768*1024=533.
					int w = (int) (1.0 * h / prop_h * prop_w);

					slideImageLandscape.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, loc[0], 0));
					slideImageLandscape.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return MainView.this.mGestureDetectorLandscape.onTouchEvent(event);
						}
					});

					touchPadView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return MainView.this.mGestureDetectorTouchPad.onTouchEvent(event);
						}
					});

					// The adapter is rebuilt so the icon list shows the current selection after
					// rotation.
					if (this.iconInfoList != null) {
						IconListAdapter adapter = new IconListAdapter(iconDrawContainer.getContext(), this.iconInfoList,
								this.mSelectedIconInfo);
						iconListView.setAdapter(adapter);
					}

				} else {

					// Returning to portrait removes every annotation both locally and on the
					// server.
					ClearAnotationIcons();
					networkThread.sendClearCommand(true);

					linearLayoutHorizotal.setVisibility(View.GONE);
					linearLayoutVertical.setVisibility(View.VISIBLE);

				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog createdDialog = null;
		switch (id) {
		case Constants.DIALOG.DIALOG_WAIT:
			// The connect wait dialog is indeterminate and can be cancelled by the user.
			ProgressDialog progressDialog = new ProgressDialog(MainView.this);
			createdDialog = progressDialog;
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialogWait = progressDialog;
			break;
		case Constants.DIALOG.DIALOG_MENU:
			LayoutInflater factory = LayoutInflater.from(this);
			final View menuView = factory.inflate(R.layout.alert_dialog_options, null);
			Button jumpToSlideButton = (Button) menuView.findViewById(R.id.ButtonJumpToSlide);
			jumpToSlideButton.setOnClickListener(this.jumpToSlideClickListener);
			Button switchPptButton = (Button) menuView.findViewById(R.id.ButtonSwitchPPT);
			switchPptButton.setOnClickListener(this.switchPptClickListener);
			Button blankScreenButton = (Button) menuView.findViewById(R.id.ButtonBlankScreen);
			blankScreenButton.setOnClickListener(blankScreenClickListener);
			Button togglePeekModeButton = (Button) menuView.findViewById(R.id.ButtonTogglePeekMode);
			togglePeekModeButton.setOnClickListener(togglePeekModeClickListener);
			Button recordingButton = (Button) menuView.findViewById(R.id.ButtonRecording);
			recordingButton.setOnClickListener(recordingClickListener);
			Button optionsButton = (Button) menuView.findViewById(R.id.ButtonOptions);
			optionsButton.setOnClickListener(optionsClickListener);
			Button endShowButton = (Button) menuView.findViewById(R.id.ButtonEndShow);
			endShowButton.setOnClickListener(endShowClickListener);
			// Activity-managed dialogs are created once and then reused, so this menu is built on
			// first show and kept in menuDialog for the item listeners to cancel.
			this.menuDialog = new AlertDialog.Builder(this).setView(menuView)
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setCancelable(true).create();
			createdDialog = this.menuDialog;
			break;
		case Constants.DIALOG.DIALOG_BLANK_SCREEN_CANCEL:
			// Only this dialog's button restores the blanked screen on the server.
			createdDialog = new AlertDialog.Builder(this).setTitle("Blanking Screen")
					.setPositiveButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							MainView.this.networkThread.sendBlankScreenCommand(registered, false);
						}
					}).create();

			break;
		case 15:
			// Slide-limit notice. OK just closes it, while the other button opens the store page
			// through showMarket, which also finishes this activity.
			createdDialog = new AlertDialog.Builder(this).setTitle("i-Clickr Lite")
					.setMessage(R.string.demo_msg).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).setNegativeButton("Buy i-Clickr", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showMarket();
							dialog.dismiss();
						}
					}).create();
			break;
		}
		return createdDialog;
	}

	private void UpdateGallery() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Thumbnail height is one fifth of the screen height, for example 800 px gives 160 px.
		ImageAdapter adapter = new ImageAdapter(MainView.this, imageList, dm.heightPixels / 5, 2);

		this.gallery.setAdapter(adapter);
	}

	private void showMarket() {
		// Any failure to start the store activity is caught and printed, and the activity finishes
		// in either case.
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.calretra.iclickrpaid2"));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case Constants.DIALOG.DIALOG_WAIT:
			ProgressDialog pDialog = (ProgressDialog) dialog;
			pDialog.setTitle(R.string.alert_dialog_wait_title);
			// Inserts the host being connected to into the wait message.
			pDialog.setMessage(String.format(Locale.US, this.getResources().getString(R.string.alert_dialog_wait_message), ConnectInfo.sharedInstance.getHost()));
			break;
		}
	}

	private void showConnectView() {
		Intent intent = new Intent();
		intent.setClass(MainView.this, ConnectView.class);
		startActivity(intent);
		// Finishing replaces this screen with the connect screen instead of stacking it.
		finish();
	}

	private void showFileSelectView() {
		Intent intent = new Intent();
		intent.setClass(MainView.this, FileSelectView.class);
		startActivityForResult(intent, Constants.REQUEST_SELECT_FILE);
	}

	private void showOptionView() {
		Intent intent = new Intent();
		intent.setClass(MainView.this, OptionView.class);
		startActivityForResult(intent, Constants.REQUEST_OPTIONS);
	}

	private void showRecordingListView() {
		Intent intent = new Intent();
		intent.setClass(MainView.this, RecordingListView.class);
		startActivityForResult(intent, Constants.REQUEST_RECORDING_LIST);
	}

	private void showPresentationAlarmView() {
		// alarm view
		Intent intent = new Intent();
		intent.setClass(MainView.this, PresentationAlarmView.class);
		Bundle bundle = new Bundle();
		// The alarm view receives the file name and "(shown/total)", for example "(3/20)". Its
		// answer comes back under REQUEST_PRESENTATION_ALARM.
		bundle.putString("arg1", slideInfo.getFileName());
		bundle.putString("arg2", String.format(Locale.US, "(%d/%d)", slideInfo.getMobileShowSlide(), slideInfo.getTotalSlides()));
		intent.putExtras(bundle);
		startActivityForResult(intent, Constants.REQUEST_PRESENTATION_ALARM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle = null;
		// data is null when the launched activity returned without an intent, so every case checks
		// bundle before reading extras.
		if (data != null) {
			bundle = data.getExtras();
		}
		switch (requestCode) {
		// file select
		case Constants.REQUEST_SELECT_FILE:
			if (resultCode == Activity.RESULT_OK && bundle != null) {
				String fileName = bundle.getString(Constants.SELECTED_FILE_NAME);
				// The server answers a load with READY, which builds a fresh SlideInfo.
				networkThread.sendLoadFile(registered, fileName);
			}
			break;
		// options
		case Constants.REQUEST_OPTIONS:
			if (resultCode == Activity.RESULT_OK && bundle != null) {
				boolean clearCache = bundle.getBoolean("ret_clearCache");
				if (clearCache && networkThread != null) {
					networkThread.sendClearCacheCommand(true);
					this.showAlarm(MainView.this, this.getResources().getString(R.string.main_view_cache_cleared));
				}
			}
			// Peek mode is reread from settings and the UI refreshed for any result code, not only
			// RESULT_OK.
			boolean peekMode = mSettings.getBoolean(Constants.PEEK_MODE, false);
			slideInfo.setPeekMode(peekMode);
			updateSlideInfoUI();
			
			break;
		// presentation alarm
		case Constants.REQUEST_PRESENTATION_ALARM:
			// On OK the run command is sent and the UI is unlocked, then the optional countdown
			// and recording start, and finally the live-screen timer.
			if (resultCode == Activity.RESULT_OK) {
				networkThread.sendRunCommand(true);
				mAlarmViewDone = true;
				if (bundle != null) {
					int hour = bundle.getInt("ret1");
					int minute = bundle.getInt("ret2");
					// A result of 0 hours and 0 minutes starts no countdown.
					if (hour > 0 || minute > 0) {
						timerInfo = new TimerInfo(hour, minute);
						startClick();
						updateSlideInfoUI();
					}
					boolean startRecording = bundle.getBoolean("startRecording");
					if (startRecording && AudioRecorder.CanRecord())
						this.mAudioRecorder.StartRecording(slideInfo);
				}
				mLiveScreenUpdateUtil.StartTimer();
			}
			break;
			// jump to
		case Constants.REQUEST_JUMP_TO_SLIDE:
			if (resultCode == Activity.RESULT_OK && bundle != null) {
				int slideIdx = bundle.getInt("ret1");
				networkThread.sendJumpToCommand(true, slideIdx);
			}
			break;
		}
	}

	/**
	 * Redraws the labels and notes from slideInfo and the font settings, then shows the cached
	 * image or requests it from the server.
	 */
	private void updateSlideInfoUI() {
		if (slideInfo.isPeekMode()) {
			tvShowMode.setText(R.string.main_view_showing_next);
		} else {
			tvShowMode.setText(R.string.main_view_showing_current);
		}
		tvFileName.setText(slideInfo.getFileName());
		tvSlides.setText(String.format("%d/%d", slideInfo.getMobileShowSlide(), slideInfo.getTotalSlides()));
		slideNotesView.setText(slideInfo.getNote(slideInfo.getMobileShowSlide()));
		// set font size
		int fontSize = mSettings.getInt(Constants.FONT_SIZE, 16);
		slideNotesView.setTextSize(fontSize);
		// set font color
		int fontColor = mSettings.getInt(Constants.FONT_COLOR, 0);
		// FONT_COLOR stores an index into FONT_COLORS (default 0), not a colour value.
		slideNotesView.setTextColor(getResources().getColor(Constants.FONT_COLORS[fontColor]));
		// update alert if necessary
		if (tvCurrentSelectSlides != null) {
			tvCurrentSelectSlides.setText(String.format(Locale.US, this.getResources().getString(R.string.alert_dialog_presentation_hour), slideInfo.getMobileShowSlide(), slideInfo.getTotalSlides()));
		}
		// update image
		int slideIdx = slideInfo.getMobileShowSlide();
		byte[] imageData = slideInfo.getImage(slideIdx, this);
		if (imageData != null) {
			updateImageUI(imageData, slideIdx);
		} else {
			networkThread.sendImageCommand(registered, slideIdx);
		}
		int curSlideIdx = slideInfo.getCurSlide();
		// In peek mode the shown slide can differ from the current one, so the current slide's
		// image is also requested for the landscape view.
		if (curSlideIdx != slideIdx && slideInfo.getImage(curSlideIdx, this) == null) {
			networkThread.sendImageCommand(registered, curSlideIdx);
		}
	}

	/**
	 * imageData belongs to slideIndex. The portrait view changes only when that is the slide being
	 * shown, while the landscape view is always redrawn from the cached current slide.
	 */
	private void updateImageUI(byte[] imageData, int slideIndex) {
		// update image
		int slideIdx = slideInfo.getMobileShowSlide();
		boolean enableAnimation = this.mSettings.getBoolean(Constants.ENABLE_ANIM, true);
		// Animates only when the image is for the shown slide, animation is enabled in settings
		// and the slide actually changed. Otherwise the bitmap is swapped without animation.
		if (slideIndex == slideIdx && enableAnimation && slideIdx != lastSlideIdx) {
			int displacement;
			// The offset is the larger of the display width and the view width, so the helper sits
			// a full width away from the main image.
			if (this.getWindowManager().getDefaultDisplay().getWidth() > slideImageView.getWidth()) {
				displacement = this.getWindowManager().getDefaultDisplay().getWidth();
			} else {
				displacement = slideImageView.getWidth();
			}
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) slideImageViewAnimationHelper.getLayoutParams();
			// Going back (for example from 5 to 4), the old image sits one width to the right.
			// Going forward it sits one width to the left, and the same animation then moves both
			// views together.
			if (slideIdx < lastSlideIdx) {
				params.setMargins(displacement, 0, -1 * displacement, 0);
			} else {
				params.setMargins(-1 * displacement, 0, displacement, 0);
			}
			slideImageViewAnimationHelper.setLayoutParams(params);
			// The old bitmap must reach the helper before curBitmap is replaced by the new decode.
			this.slideImageViewAnimationHelper.setImageBitmap(this.curBitmap);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			this.curBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
			slideImageView.setImageBitmap(this.curBitmap);

			Animation animation;
			if (slideIdx < lastSlideIdx) {
				animation = AnimationUtils.loadAnimation(this, R.anim.slide_prev2);
				slideImageViewAnimationHelper.startAnimation(animation);
				slideImageView.startAnimation(animation);
			} else {
				animation = AnimationUtils.loadAnimation(this, R.anim.slide_next);
				slideImageViewAnimationHelper.startAnimation(animation);
				slideImageView.startAnimation(animation);
			}

			// Updated only in the animated branch.
			lastSlideIdx = slideIdx;
		} else if (slideIndex == slideIdx) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			this.curBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);
			slideImageView.setImageBitmap(this.curBitmap);
		}
		// The landscape image always shows the current slide, whatever the peek mode.
		int curSlideIdx = slideInfo.getCurSlide();
		byte[] curImageBytes = slideInfo.getImage(curSlideIdx, this);
		if (curImageBytes != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			Bitmap bm = BitmapFactory.decodeByteArray(curImageBytes, 0, curImageBytes.length, opts);
			slideImageLandscape.setImageBitmap(bm);
		}
	}


	/**
	 * Countdown worker. It fixes the end time once, posts the remaining hh:mm:ss every second,
	 * then posts VIBRATE and a final 00:00:00.
	 */
	private void startClick() {
		threadClick = new Thread(new Runnable() {
			private IClickrHandler mHandler;

			@Override
			public void run() {

				// Fall back to the main looper when this thread has none.
				Looper myLooper = Looper.myLooper();
				Looper mainLooper = Looper.getMainLooper();
				if (myLooper == null) {
					mHandler = new IClickrHandler(mainLooper);
				} else {
					mHandler = new IClickrHandler(myLooper);
				}

				// 现有时间
				long startTs = new Date().getTime();
				// 结束时间
				long stopTs = startTs + (timerInfo.hour * 60 * 60 + timerInfo.minute * 60) * 1000;
				// 倒计时
				long diff = stopTs - startTs;

				while (diff >= 0) {
					// 时间转换
					long hour = diff / (60 * 60 * 1000);
					// Example: diff=3,725,000 ms gives hour 1, minute 2, sec 5, shown as
					// "01:02:05".
					long minute = (diff - hour * 60 * 60 * 1000) / (60 * 1000);
					long sec = (diff - hour * 60 * 60 * 1000 - minute * 60 * 1000) / 1000;
					String s = String.format(Locale.US, "%02d:%02d:%02d", hour, minute, sec);
					Message msgShowAlarm = mHandler.obtainMessage(Constants.HANDLE_WHAT.UPDATE_TIME, 0, 0, s);
					mHandler.sendMessage(msgShowAlarm);

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						MyLog.error(e);
						return; // onDestroy ends the countdown
					}
					// Recomputed from the clock instead of subtracting 1000, so sleep delays do
					// not add up.
					diff = stopTs - new Date().getTime();
				}

				// time is up: vibrate
				Message msgShowAlarm = mHandler.obtainMessage(Constants.HANDLE_WHAT.VIBRATE, 0, 0, null);
				mHandler.sendMessage(msgShowAlarm);

				String s = String.format(Locale.US, "%02d:%02d:%02d", 0, 0, 0);
				msgShowAlarm = mHandler.obtainMessage(Constants.HANDLE_WHAT.UPDATE_TIME, 0, 0, s);
				mHandler.sendMessage(msgShowAlarm);
			}
		});
		threadClick.start();
	}

	private void gotoNextPage() {
		if (this.mAlarmViewDone) {
			if (this.slideInfo != null) {
				// the lite version only allows the first 15 slides
				if (slideInfo.getCurSlide() >= 15) {
					showDialog(15);
				} else {
					playClickSound();
					networkThread.sendNavCommand(registered, "NEXT");
				}
			}
		}
	}

	private void gotoPreviousPage() {
		if (this.mAlarmViewDone) {
			if (this.slideInfo != null) {
				playClickSound();
				networkThread.sendNavCommand(registered, "PREVIOUS");
			}
		}
	}

	private void playClickSound() {
		// A sound index of 0 plays nothing. The 20 ms vibration happens on every navigation.
		int soundIdx = mSettings.getInt(Constants.CLICK_SOUND_IDX, 1);
		if (soundIdx > 0) {
			SoundUtil.play(this, soundIdx);
		}
		vibrator.vibrate(20);
	}

	private void showTouchPadView(boolean show) {
		// Acts only when the visibility really changes, so repeated calls neither restart the
		// animation nor resend the pointer command. Showing sends coordinates -1,-1 with index 2,
		// and hiding sends them with index 0.
		if (show && mouseLayoutView.getVisibility() != View.VISIBLE) {
			mouseLayoutView.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.touchpad_show);
			mouseLayoutView.startAnimation(animation);

			if (networkThread != null) {
				networkThread.sendPointerCommand(true, (float) -1.0, (float) -1.0, 2);
			}
		} else if (!show && mouseLayoutView.getVisibility() != View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.touchpad_hide);
			mouseLayoutView.startAnimation(animation);
			// GONE is set after the hide animation has been started on the view.
			mouseLayoutView.setVisibility(View.GONE);

			if (networkThread != null) {
				networkThread.sendPointerCommand(true, (float) -1.0, (float) -1.0, 0);
			}
		}
	}

	/**
	 * Selected annotation icon, or null for none. The icon list sets it, and all three gesture
	 * detectors read it.
	 */
	private IconInfo mSelectedIconInfo = null;
	/**
	 * Annotation views added to the overlay, removed again by ClearAnotationIcons.
	 */
	private List<View> mAddedIconList = new ArrayList<View>();
	/**
	 * Pointer view for the last Pointer1 tap. Each new tap replaces it.
	 */
	private ImageView pointerView = null;

	/**
	 * Turns a landscape touch into overlay coordinates and 0..1 ratios, then acts according to the
	 * selected icon type. The caller has already excluded null and Pointer2.
	 */
	private void HandleAnotationIconInsert(float x, float y) {

		int[] loc = new int[2];
		iconDrawContainer.getLocationOnScreen(loc);

		int[] loc2 = new int[2];
		linearLayoutHorizotal.getLocationOnScreen(loc2);

		float relX = x - loc[0];
		// relY is shifted by the overlay's vertical distance from the top of the landscape layout.
		float relY = y - (loc[1] - loc2[1]);

		// check is the point is inside of the image.
		if ((relX < iconDrawContainer.getWidth()) && (relY < iconDrawContainer.getHeight())) {
			float ratio_x = relX / iconDrawContainer.getWidth();
			float ratio_y = relY / iconDrawContainer.getHeight();

			if (mSelectedIconInfo.IconType == IconInfo.Type.Pointer1) {
				if (pointerView != null) {
					iconDrawContainer.removeView(pointerView);
				}

				pointerView = new ImageView(this);
				pointerView.setImageResource(mSelectedIconInfo.IconImageDisplayed);

				// The server receives the ratios and the icon's PointerIdx.
				networkThread.sendPointerCommand(true, ratio_x, ratio_y, mSelectedIconInfo.PointerIdx);
			} else if (mSelectedIconInfo.IconType == IconInfo.Type.Word) {
				// A Word icon places an EditText at the touch point. On a key event it sends its
				// text with its left/top ratios as a label, then clears the annotations.
				EditText et = new EditText(this);
				et.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						MainView.this.iconListView.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						EditText et = (EditText) v;

						float ratio_x = (float) v.getLeft() / MainView.this.iconDrawContainer.getWidth();
						float ratio_y = (float) v.getTop() / MainView.this.iconDrawContainer.getHeight();
						MainView.this.networkThread.sendLabelCommand(true, ratio_x, ratio_y, et.getText().toString());

						MainView.this.ClearAnotationIcons();

						// Returning false lets the EditText still handle the key itself.
						return false;
					}
				});

				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (int) relX, (int) relY);

				iconDrawContainer.addView(et, params);

				mAddedIconList.add(et);

				et.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);

			} else {
				ImageView iv = new ImageView(this);
				iv.setImageResource(mSelectedIconInfo.IconImageDisplayed);

				// A 40x40 box centred on the touch point. Only the shape command with the ratios
				// and PointerIdx reaches the server.
				AbsoluteLayout.LayoutParams params_iv = new AbsoluteLayout.LayoutParams(
						40, 40, (int) relX - 20, (int) relY - 20);

				networkThread.sendShapeCommand(true, ratio_x, ratio_y,
						mSelectedIconInfo.PointerIdx);

			}

		}
	}

	/**
	 * Removes every tracked view and the pointer view from the overlay.
	 */
	private void ClearAnotationIcons() {
		for (int i = 0; i < mAddedIconList.size(); i++) {
			View v = mAddedIconList.get(i);

			iconDrawContainer.removeView(v);
		}

		if (pointerView != null) {
			iconDrawContainer.removeView(pointerView);
		}
	}

	@Override
	public void SendScreenCapRequest() {
		if (networkThread != null) {
			// The server replies with SCREENCAP_OK, which commandLoop turns into an image update
			// and a SCREENCAP_OK message.
			networkThread.sendScreenCapCommand(true);
		}
	}

	// ------------------ INNER CLASS ------------------------

	public class IClickrHandler extends Handler {
		/**
		 * Bound to the given looper. When the main looper is used, handleMessage runs on the UI
		 * thread, where every view change here has to happen.
		 */
		public IClickrHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			DisplayMetrics dm = new DisplayMetrics();
			MainView.this.getWindowManager().getDefaultDisplay().getMetrics(dm);

			if (msg == null) return;

			switch (msg.what) {

			// connect success
			case Constants.HANDLE_WHAT.CONNECTED:
				// Connected: closes the wait dialog, shows the host, and locks the UI again until
				// the alarm view returns.
				dialogWait.cancel();
				MainView.this.showAlarm(MainView.this, String.format(Locale.US, MainView.this.getResources().getString(R.string.alarm_connect_success), ConnectInfo.sharedInstance.getHost()));
				MainView.this.mAlarmViewDone = false;
				break;

			// connection lost: told as a connect error, unless the app asked to stop
			case Constants.HANDLE_WHAT.PDF_CLOSE:
				// Unless shutdown was requested, this case falls through and is handled exactly
				// like a connect error.
				if (networkThread.shutdownRequested)
					break;
			// connect error
			case Constants.HANDLE_WHAT.CONNECT_ERROR:
				MainView.this.showAlarm(MainView.this, MainView.this.getResources().getString(R.string.alarm_connect_error));
				dialogWait.cancel();
				// Any connection failure sends the user back to the connect screen, and this
				// activity finishes.
				MainView.this.showConnectView();
				break;

			// update alert
			case Constants.HANDLE_WHAT.UPDATE_TIME:
				MainView.this.tvAlertTime.setText((String) msg.obj);
				break;

			// ready
			case Constants.HANDLE_WHAT.READY:

				dialogWait.cancel();

				// READY resets the gallery to one null entry per slide of the new file.
				imageList.clear();

				for (int i = 0; i < slideInfo.getTotalSlides(); i++) {
					imageList.add(null);
				}
				UpdateGallery();

				break;

			// update slide info
			case Constants.HANDLE_WHAT.SLIDEINFO_UPDATE:
				updateSlideInfoUI();
				break;

			// preload progress
			case Constants.HANDLE_WHAT.PRELOADING:
				dialogWait.cancel();
				// When every image is cached the bar is hidden. Otherwise it shows the next slide
				// number. Example: 7 of 20 cached shows 8 and 20, with the bar at 7/20.
				if (slideInfo.getImageSize() == slideInfo.getTotalSlides()) {
					preloadView.setVisibility(View.INVISIBLE);
				} else {
					preloadView.setVisibility(View.VISIBLE);
					preloadTextView.setText(String.format(Locale.US,
							getResources().getString(R.string.alarm_preloading_slides, slideInfo.getImageSize() + 1,
							slideInfo.getTotalSlides())));
					preloadProgressBar.setMax(slideInfo.getTotalSlides());
					preloadProgressBar.setProgress(slideInfo.getImageSize());
				}
				break;

			// update gallery image
			case Constants.HANDLE_WHAT.UPDATE_GALLERY:

				// update gallery
				int slideIdx = msg.arg1 - 1;
				byte[] imageData = (byte[]) msg.obj;

				// The list is padded up to the slide count, the image stored, then anything past
				// the count trimmed. Example: if the count drops from 30 to 20, entries 20..29 are
				// removed.
				for (int i = imageList.size(); i < slideInfo.getTotalSlides(); i++) {
					imageList.add(null);
				}
				if (imageData != null && slideIdx >= 0 && slideIdx < imageList.size()) {
					imageList.set(slideIdx, imageData);
					UpdateGallery();
				}

				// The gallery follows the arriving slide unless the user has flung it since
				// opening it.
				if (!flingOccuredOnGallery && jumpToSlideView.isShown() && slideIdx >= 0 && slideIdx < gallery.getCount()) {
					gallery.setSelection(slideIdx);
				}

				for (int i = imageList.size() - 1; i >= slideInfo.getTotalSlides(); i--) {
					imageList.remove(i);
				}

				break;

			// vibrate
			case Constants.HANDLE_WHAT.VIBRATE:
				vibrator.vibrate(1000);
				break;

			// update slide notes
			case Constants.HANDLE_WHAT.UPDATE_NOTES:
				slideNotesView.setText(slideInfo.getNote(slideInfo.getMobileShowSlide()));
				break;

			// update main view image
			case Constants.HANDLE_WHAT.UPDATE_IMAGE:
				// arg1 carries the slide index the image belongs to.
				updateImageUI((byte[]) msg.obj, msg.arg1);
				break;
			// screen capture received
			case Constants.HANDLE_WHAT.SCREENCAP_OK:
				MainView.this.mLiveScreenUpdateUtil.ReceiveResponse();
				break;
			}

			return;
		}
	}

	/**
	 * Network thread for this screen. It connects, then reads command lines, updating slideInfo on
	 * its own thread and forwarding UI work as IClickrHandler messages.
	 */
	class CurrentThread extends NetworkThread {

		private IClickrHandler mHandler;

		public CurrentThread(SharedPreferences settings, ConnectInfo connectInfo) {
			super(settings, connectInfo);
		}

		@Override
		public void run() {

			// Fall back to the main looper when this thread has none.
			Looper myLooper = Looper.myLooper();
			Looper mainLooper = Looper.getMainLooper();
			if (myLooper == null) {
				mHandler = new IClickrHandler(mainLooper);
			} else {
				mHandler = new IClickrHandler(myLooper);
			}

			// A failed connect posts CONNECT_ERROR and the thread ends without entering the loop.
			if (!connect()) {
				Message msgShowAlarm = mHandler.obtainMessage(Constants.HANDLE_WHAT.CONNECT_ERROR, 0, 0, null);
				mHandler.sendMessage(msgShowAlarm);
			} else {
				commandLoop();
			}

		}

		private void updateImage(byte[] image, int slideIdx) {
			Message msgUpdateImage = mHandler.obtainMessage(Constants.HANDLE_WHAT.UPDATE_IMAGE, slideIdx, 0, image);
			mHandler.sendMessage(msgUpdateImage);
		}

		/**
		 * A new SlideInfo always takes its peek mode from saved settings.
		 */
		private void newSlideInfo(int totalSlides, int curSlide, String fileName) {
			boolean peekMode = MainView.this.mSettings.getBoolean(Constants.PEEK_MODE, false);
			slideInfo = new SlideInfo(totalSlides, curSlide, fileName);
			slideInfo.setPeekMode(peekMode);
		}

		/**
		 * The same file name updates the counts in place, while a new name or no SlideInfo yet
		 * builds a fresh one. A SLIDEINFO_UPDATE message is posted either way.
		 */
		private void updateSlideInfo(int totalSlides, int curSlide, String fileName) {
			if (slideInfo == null) {
				newSlideInfo(totalSlides, curSlide, fileName);
			} else {
				String f = slideInfo.getFileName();

				// a different file name means a new presentation was loaded
				if (fileName.compareTo(f) != 0) {
					newSlideInfo(totalSlides, curSlide, fileName);
				} else {
					slideInfo.setTotalSlides(totalSlides);
					slideInfo.setCurSlide(curSlide);
					slideInfo.setFileName(fileName);
				}
			}
			Message m = mHandler.obtainMessage(Constants.HANDLE_WHAT.SLIDEINFO_UPDATE, 0, 0, null);
			mHandler.sendMessage(m);
		}

		@Override
		public void commandLoop() {
			// Once READY has been seen, later FILES lines no longer open the file picker.
			boolean readyReveived = false;
			try {
				// Runs until shutdown is requested. Any exception, including a parse failure, ends
				// the loop and posts PDF_CLOSE.
				while (!shutdownRequested) {

					// read next command
					String cmdLine = readLine();

					MyLog.debug(String.format(Locale.US, "server cmd = <%s>", cmdLine));

					// Lines are matched by prefix. "IMAGE_OK" and "SCREENCAP_OK" do not start with
					// "OK", so the order of these tests does not mix them up.
					if (cmdLine.indexOf("CONNECTED") == 0) {

						Message msgUpdateLabel = mHandler.obtainMessage(Constants.HANDLE_WHAT.CONNECTED, 0, 0, cmdLine);
						mHandler.sendMessage(msgUpdateLabel);

						// "CONNECTED, osString, clientCap"
						if (cmdLine.split("[,]").length > 2) {
							// Example: "CONNECTED, WIN, 2.0" stores "2.0" as the capability and
							// detects Win. A line with fewer fields gets capability "1.1" and Win.
							String clientCap = cmdLine.split("[,]")[2].trim();
							MainView.this.mSettings.edit().putString(Constants.CLIENT_CAP, clientCap).commit();
	                            					
							if (cmdLine.toUpperCase().indexOf("MAC") >= 0)
								serverOs = CLIENT_OS.Mac;
							else if (cmdLine.toUpperCase().indexOf("WIN") >= 0)
								serverOs = CLIENT_OS.Win;
						} else {
							MainView.this.mSettings.edit().putString(Constants.CLIENT_CAP, "1.1").commit();
							serverOs = CLIENT_OS.Win;

						}
						// Any value other than Win, including null when neither name appears in
						// the line, selects the Mac list.
						if (serverOs == CLIENT_OS.Win)
							iconInfoList = IconInfo.GetWindowsIconInfoList();
						else
							iconInfoList = IconInfo.GetMacIconInfoList();
						
					} else if (cmdLine.indexOf("FILES") == 0) {
						// Skips the seven characters of "FILES, " and stores the rest unparsed.
						String filePaths = cmdLine.substring("FILES, ".length());
						MainView.this.mSettings.edit().putString(Constants.FILES_PATH, filePaths).commit();
						if (!readyReveived) {
							showFileSelectView();
						}

					} else if (cmdLine.indexOf("READY") == 0) {
						// "READY" received after a "LOAD" command from the client
						String[] args = cmdLine.split(",");

						// re-create slideInfo for the newly loaded presentation
						newSlideInfo(new Integer(args[1].trim()), new Integer(args[2].trim()), args[3]);
						// Fields are "READY, total, current, name". Example: "READY, 20, 3, x"
						// gives 20 slides with slide 3 current.
						updateSlideInfo(new Integer(args[1].trim()), new Integer(args[2].trim()), args[3]);

						readyReveived = true;

						// update image if exists in cache
						int slideIdx = slideInfo.getMobileShowSlide();
						byte[] image = slideInfo.getImage(slideIdx, MainView.this);
						if (image != null) {
							updateImage(image, slideIdx);
						} else {
							sendImageCommand(registered, slideIdx);
						}


						Message msgUpdateLabel = mHandler.obtainMessage(Constants.HANDLE_WHAT.READY, 0, 0, cmdLine);
						mHandler.sendMessage(msgUpdateLabel);

						boolean preloadSlide = MainView.this.mSettings.getBoolean(Constants.PRELOAD_SLIDES, false);
						if (preloadSlide) {
							// With preloading enabled, every uncached slide from 1 to total is
							// requested.
							mPreloading = slideInfo.getImageSize() < slideInfo.getTotalSlides();
							msgUpdateLabel = mHandler.obtainMessage(Constants.HANDLE_WHAT.PRELOADING, 0, 0, cmdLine);
							mHandler.sendMessage(msgUpdateLabel);
							for (int i = 0; i < slideInfo.getTotalSlides(); i++) {
								slideIdx = i + 1;
								if (slideInfo.getImage(slideIdx, MainView.this) == null) {
									// request the slide image asynchronously
									sendImageCommand(registered, slideIdx);
								}
							}
						}

						// The alarm view opens now only if nothing is left to preload and no
						// countdown is running.
						if (!mPreloading) {
							if (threadClick == null || !threadClick.isAlive()) {
								showPresentationAlarmView();
							}
						}

					} else if (cmdLine.indexOf("OK") == 0) {
						String[] args = cmdLine.split(",");
						// OK uses the same first four fields as READY. A fifth field, when
						// present, is the notes length passed to readNotes.
						updateSlideInfo(new Integer(args[1].trim()), new Integer(args[2].trim()), args[3]);
						
						if (hasNote(args)) {
							String note = readNotes(new Integer(args[4].trim()));
							MyLog.debug(String.format(Locale.US, "save %d note to cache. ", slideInfo.getMobileShowSlide()));
							slideInfo.setNote(slideInfo.getMobileShowSlide(), note);

							Message msgUpdateNotes = mHandler.obtainMessage(Constants.HANDLE_WHAT.UPDATE_NOTES, 0, 0, null);
							mHandler.sendMessage(msgUpdateNotes);
						}

						int slideIdx = slideInfo.getMobileShowSlide();
						// With a null image this message only moves the gallery selection to the
						// shown slide.
						Message msgUpdateLabel = mHandler.obtainMessage(Constants.HANDLE_WHAT.UPDATE_GALLERY, slideIdx, 0, null);
						mHandler.sendMessage(msgUpdateLabel);


					} else if (cmdLine.indexOf("IMAGE_OK") == 0) {
						String[] args = cmdLine.split(",");
						// Fields are the 1-based slide index and the byte length of the image data
						// that follows.
						int slideIdx = new Integer(args[1].trim());
						int length = new Integer(args[2].trim());
						byte[] image = readImage(length);
						if (image != null) {
							Message msgUpdateLabel = mHandler.obtainMessage(Constants.HANDLE_WHAT.UPDATE_GALLERY, slideIdx, 0, image);
							mHandler.sendMessage(msgUpdateLabel);

							// The image is cached, and pushed to the UI only if it is the shown
							// slide or the current slide.
							slideInfo.setImage(slideIdx, image, MainView.this);
							if (slideIdx == slideInfo.getMobileShowSlide() || slideIdx == slideInfo.getCurSlide()) {
								updateImage(image, slideIdx);
							}

							if (mPreloading) {
								// Once the cached count reaches the total, preloading ends and the
								// alarm view opens unless a countdown is running. The progress bar
								// is refreshed after each image.
								if (slideInfo.getImageSize() == slideInfo.getTotalSlides()) {
									mPreloading = false;
									if (threadClick == null || !threadClick.isAlive()) {
										showPresentationAlarmView();
									}
								}
								msgUpdateLabel = mHandler.obtainMessage(Constants.HANDLE_WHAT.PRELOADING, 0, 0, cmdLine);
								mHandler.sendMessage(msgUpdateLabel);
							}

						}

					} else if (cmdLine.indexOf("SCREENCAP_OK") == 0) {
						String[] args = cmdLine.split(",");
						int slideIdx = new Integer(args[1].trim());
						int length = new Integer(args[2].trim());
						byte[] image = readImage(length);
						if (image != null) {
							slideInfo.setImage(slideIdx, image, MainView.this);
							if (slideIdx == slideInfo.getMobileShowSlide() || slideIdx == slideInfo.getCurSlide()) {
								updateImage(image, slideIdx);
							}
						}

						// Posted even when no image could be read, so LiveScreenUpdateUtil still
						// receives a response.
						Message screenCapMsg = mHandler.obtainMessage(Constants.HANDLE_WHAT.SCREENCAP_OK, slideIdx, 0, image);
						mHandler.sendMessage(screenCapMsg);
					} else {

						// Lines with no known prefix are logged and skipped.
						MyLog.debug("--- can not receive cmd from server. ---");
					}
				}
			} catch (Exception e) {
				MyLog.error(e);

				// Any error ends the thread. The handler reports it as a connect error unless
				// shutdown was requested.
				Message msgClose = mHandler.obtainMessage(Constants.HANDLE_WHAT.PDF_CLOSE, 0, 0, null);
				mHandler.sendMessage(msgClose);
			}
		}
	}

}
