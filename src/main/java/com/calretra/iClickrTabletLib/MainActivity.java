/*
 * Main screen of a tablet remote that drives a slide presentation on a desktop server. onCreate
 * opens the connection dialog. The choice made there starts CurrentThread, which connects, reads
 * the server's text lines in commandLoop and moves UI work to the main thread with runOnUiThread.
 * The expected flow is a file choice, a READY line, an optional preload of every slide image
 * tracked by IClickrHandler, and then the presentation alarm dialog. Its answer,
 * PresentationViewResult, turns on navigation, the countdown, recording and live screen updates.
 * slideInfo, mFilePaths and mPreloading are written on the network thread and read on the UI
 * thread.
 */
package com.calretra.iClickrTabletLib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.calretra.iClickrTabletLib.Fragment.ConnectionDialogFragment;
import com.calretra.iClickrTabletLib.Fragment.FileSelectDialogFragment;
import com.calretra.iClickrTabletLib.Fragment.IconBarFragment;
import com.calretra.iClickrTabletLib.Fragment.InfoViewFragment;
import com.calretra.iClickrTabletLib.Fragment.MultiViewFragment;
import com.calretra.iClickrTabletLib.Fragment.OptionsFragment;
import com.calretra.iClickrTabletLib.Fragment.PreloadDialogFragment;
import com.calretra.iClickrTabletLib.Fragment.PresentationAlarmDialogFragment;
import com.calretra.iClickrTabletLib.Fragment.SlideViewFragment;
import com.calretra.iClickrTabletLib.Util.MiscUtil;
import com.calretra.iclickr2.data.ConnectInfo;
import com.calretra.iclickr2.data.IconInfo;
import com.calretra.iclickr2.data.SlideInfo;
import com.calretra.iclickr2.data.TimerInfo;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.calretra.iclickr2.util.AudioRecorder;
import com.calretra.iclickr2.util.Constants;
import com.calretra.iclickr2.util.LiveScreenUpdateCallBack;
import com.calretra.iclickr2.util.LiveScreenUpdateUtil;
import com.calretra.iclickr2.util.MyLog;
import com.calretra.iclickr2.util.NetworkThread;
import com.calretra.iclickr2.util.SoundUtil;
import com.calretra.iclickr2.view.AbstractView;

import java.util.Date;
import java.util.List;

public class MainActivity extends AbstractView implements LiveScreenUpdateCallBack {

	/**
	 * Used for the short tap buzz on navigation and the one-second buzz when the countdown ends.
	 */
	private Vibrator vibrator = null;
	/**
	 * Holds a lock only between onResume and onPause; it is null whenever no lock is held.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private LiveScreenUpdateUtil mLiveScreenUpdateUtil;
	public AudioRecorder mAudioRecorder;
	private PreloadDialogFragment mPreloadDialogFragment;
	private ConnectionDialogFragment mConnectionDialogFragment;
	private SlideViewFragment mSlideViewFragment;
	private InfoViewFragment mInfoViewFragment;
	private MultiViewFragment mMultiViewFragment;
	private IconBarFragment mIconBarFragment;	
	/**
	 * Passed with every command sent to the server, and never reassigned in this class.
	 */
	private boolean registered = true;
	/**
	 * Stays null until a connection is chosen, which is why most senders check it first.
	 */
	public CurrentThread networkThread = null;
	/**
	 * Replaced or updated by the network thread and read by UI runnables, so a runnable sees
	 * whatever value is current when it runs.
	 */
	private SlideInfo slideInfo = null;
	/**
	 * The text after the "FILES, " prefix, kept so SwitchPptHandler can reopen the file list
	 * later.
	 */
	private String mFilePaths = null;
	/**
	 * True from a READY line with preload on until IClickrHandler finds every slide image cached;
	 * while it is set, READY leaves opening the alarm view to the handler.
	 */
	private boolean mPreloading = false;
	/**
	 * Set by PresentationViewResult and cleared on each CONNECTED line; it gates navigation and
	 * the exit confirmation on back.
	 */
	private boolean mAlarmViewDone = false;
	private ProgressDialog dialogWait;
	private Handler mHandler ;
	private boolean firstTime = true;
	/**
	 * Stops a second alarm dialog from opening while one is pending, since both READY handling and
	 * the PRELOAD handler can ask for it.
	 */
	private boolean mAlarmViewRequested = false;
	/**
	 * Chosen from the CONNECTED line and used to pick which annotation icon list is shown.
	 */
	private NetworkThread.CLIENT_OS serverOs;

	/**
	 * While this countdown thread is alive, a presentation is running, so later READY or PRELOAD
	 * messages do not reopen the alarm dialog.
	 */
	private Thread threadClock = null;
	
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0 };
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		// These fragments must be declared in the main layout under these ids; the later methods
		// use them without null checks.
		this.mSlideViewFragment = (SlideViewFragment) this.getFragmentManager().findFragmentById(R.id.slide_view_fragment);
		this.mInfoViewFragment = (InfoViewFragment) this.getFragmentManager().findFragmentById(R.id.info_view_fragment);
		this.mMultiViewFragment = (MultiViewFragment) this.getFragmentManager().findFragmentById(R.id.multi_view_fragment);
		this.mIconBarFragment = (IconBarFragment) this.getFragmentManager().findFragmentById(R.id.icon_bar_fragment);
		

		// The on-screen arrows call the same navigation methods as the menu items, so the same
		// start and limit checks apply.
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev_button);
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GotoPreviousPage();
			}
		});

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GotoNextPage();
			}
		});
		
		
        // A connection dialog the system kept over a recreation is shown again, not replaced, so
        // the dialogs opened from it still reach it.
        this.mConnectionDialogFragment = (ConnectionDialogFragment) this.getFragmentManager().findFragmentByTag("ConnectionDialogFragment");
        if (this.mConnectionDialogFragment == null) {
            this.mConnectionDialogFragment = new ConnectionDialogFragment();
            this.mConnectionDialogFragment.setShowsDialog(true);
            MiscUtil.ShowDialogFragment(MainActivity.this, this.mConnectionDialogFragment, "ConnectionDialogFragment");
        }

		// onDestroy and the back dialog call into the live update util and the recorder without
		// null checks, so both are created here.
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);	
		mLiveScreenUpdateUtil = new LiveScreenUpdateUtil(this);
		mAudioRecorder = new AudioRecorder();
		

		
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// parseActivityResult returns null for results that are not barcode scans; only scan
		// results are passed to the connection dialog.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    	if (scanResult != null) {
	        mConnectionDialogFragment.onActivityResult(requestCode, resultCode, data);
    	}
    }
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Keeps the screen on and bright while the activity is in the foreground.
		acquireWakeLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Released on pause so the screen can turn off once the app leaves the foreground; any
			// exception is only printed.
			releaseWakeLock();
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true marks the item as handled; ids not matched here fall through to the superclass.
		boolean result = true;
		if (item.getItemId() == R.id.prevMenuItem)  GotoPreviousPage();
		else if (item.getItemId() == R.id.nextMenuItem) GotoNextPage();
		else if (item.getItemId() == R.id.slideNotesMenuItem) {
			// Each panel item both shows the panel and moves the icon bar selection, so the two
			// views stay in step.
			mMultiViewFragment.Show(MultiViewFragment.MultiViewShowingType.Notes);
			mIconBarFragment.UpdateSelectionToType(MultiViewFragment.MultiViewShowingType.Notes);
		}
		else if (item.getItemId() == R.id.peekNextMenuItem) {
			mMultiViewFragment.Show(MultiViewFragment.MultiViewShowingType.NextSlide);
			mIconBarFragment.UpdateSelectionToType(MultiViewFragment.MultiViewShowingType.NextSlide);
		}
		else if (item.getItemId() == R.id.jumpToMenuItem) {
			mMultiViewFragment.Show(MultiViewFragment.MultiViewShowingType.JumpToSlide);
			mIconBarFragment.UpdateSelectionToType(MultiViewFragment.MultiViewShowingType.JumpToSlide);
		}
		else if (item.getItemId() == R.id.annotationMenuItem) {
			mMultiViewFragment.Show(MultiViewFragment.MultiViewShowingType.AnnotationIcons);
			mIconBarFragment.UpdateSelectionToType(MultiViewFragment.MultiViewShowingType.AnnotationIcons);
		}
		else if (item.getItemId() == R.id.switchPptMenuItem) SwitchPptHandler();
		else if (item.getItemId() == R.id.pauseMenuItem) PauseButtonHandler();
		else if (item.getItemId() == R.id.optionsMenuItem) OptionsButtonHandler();
		else result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onDestroy() {
		if (networkThread != null) {
			// The flag is set before the thread is torn down so that commandLoop's catch, which
			// checks it, does not show a connection-error alarm on exit.
			networkThread.shutdownRequested = true;
			networkThread.destory();
		}
		// An interrupt ends the countdown through its InterruptedException return.
		if (threadClock != null)
			threadClock.interrupt();
		mLiveScreenUpdateUtil.StopTimer();
		mAudioRecorder.StopRecording(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A confirmation is asked only once a presentation has started; before that, back behaves
		// normally.
		if (mAlarmViewDone) {
			new AlertDialog.Builder(this)
					.setTitle("Stop the Presentation?")
					.setMessage("Do you want to stop the presentation and exit the app?")
					.setPositiveButton("Stop and Exit",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming finishes the activity, stops the network thread,
									// live updates and recording, and then ends the whole process.
									MainActivity.super.onBackPressed();
									if (networkThread != null) {
										networkThread.shutdownRequested = true;									
										networkThread.destory();
									}
									mLiveScreenUpdateUtil.StopTimer();
									mAudioRecorder.StopRecording(MainActivity.this);
									android.os.Process.killProcess(android.os.Process.myPid());
								}

							}).setNeutralButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}

							}).show();
			
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * A lock is created and acquired only when none is held, so repeated resumes do not stack
	 * locks; it is tagged with the class's canonical name.
	 */
	private void acquireWakeLock() {
		if (this.wakeLock == null) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					getClass().getCanonicalName());
			this.wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		// The field is cleared after release so the next onResume acquires a fresh lock.
		if (this.wakeLock != null && this.wakeLock.isHeld()) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
	}

	/**
	 * Runs on mHandler's thread; a denial shows dialog 18 (the not-licensed message) when a
	 * network is connected, otherwise dialog 17 (the network-required message).
	 */
	private void finishLicenseCheck(final boolean allow) {

		mHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				if (!allow) {
					ConnectivityManager c = (ConnectivityManager) (getSystemService(Context.CONNECTIVITY_SERVICE));
					NetworkInfo networkinfo = c.getActiveNetworkInfo();
					if (networkinfo != null && networkinfo.isConnected()) {
						showDialog(18);
					}
					else {
						showDialog(17);
					}
				}	
			}
		});
	}
	

	public void ConnectionDialog_Selected(ConnectInfo connectInfo) {
		// The shared instance must be set before showDialog, because onPrepareDialog formats the
		// wait message from its host.
		ConnectInfo.sharedInstance = connectInfo;
		this.networkThread = new CurrentThread(mSettings, connectInfo);
		this.networkThread.start();	
        this.showDialog(Constants.DIALOG.DIALOG_WAIT);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
		// Not cancelable; its only button dismisses the dialog and finishes the activity.
		case 17:
			result = new AlertDialog.Builder(this)
					.setTitle("i-Clickr")
					.setMessage(
							"i-Clickr requires network connection.  Please turn on Wi-Fi and/or 3G and try it again.")
							
					.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									MainActivity.this.finish();
								}
							}).setCancelable(false).create();
			break;
		// Not cancelable; its only button opens the store page, and showMarket also finishes the
		// activity.
		case 18:
			result = new AlertDialog.Builder(this)
					.setTitle("i-Clickr")
					.setMessage(
							"Your version of i-Clickr is not licensed.  Please support the app by purchasing the license.")
							
					.setPositiveButton("Buy i-Clickr", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									showMarket();
								}
							}).setCancelable(false).create();
			break;
			
		// Shown by GotoNextPage in place of moving forward once the current slide is 15 or higher.
		case 15:
			result = new AlertDialog.Builder(this)
					.setTitle("i-Clickr Lite")
					.setMessage(R.string.demo_msg)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							})
					.setNegativeButton("Buy i-Clickr", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showMarket();
									dialog.dismiss();
								}
							}).create();
			break;
		// Opened by PauseButtonHandler right after it blanks the screen; Cancel sends the blank
		// command with false to restore the display.
		case Constants.DIALOG.DIALOG_BLANK_SCREEN_CANCEL:

			result = new AlertDialog.Builder(this)
					.setTitle("Blanking Screen")
					.setMessage(
							"Tap the Cancel button to resume your presentation.")
					.setPositiveButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									networkThread.sendBlankScreenCommand(
											registered, false);
								}
							}).create();
			break;

		case Constants.DIALOG.DIALOG_WAIT:
			// Kept in a field so the network thread and handler can cancel it on connection,
			// connection failure, READY and preload.
			dialogWait = new ProgressDialog(this);
			result = dialogWait;
			dialogWait.setIndeterminate(true);
			dialogWait.setCancelable(true);
			break;

		default:
			result = null;
		}
		return result;
	}
	
    
	/**
	 * The activity finishes even when the store intent fails to start; the exception is only
	 * printed.
	 */
	private void showMarket() {
		try {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri
					.parse("market://details?id=com.calretra.iClickrTablet"));
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.finish();
	}
	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case Constants.DIALOG.DIALOG_WAIT:
			ProgressDialog pDialog = (ProgressDialog) dialog;
			pDialog.setTitle(R.string.alert_dialog_wait_title);
			// The host shown is read from ConnectInfo.sharedInstance, set in
			// ConnectionDialog_Selected.
			pDialog.setMessage(String.format(getResources().getString(R.string.alert_dialog_wait_message), ConnectInfo.sharedInstance.getHost()));
			break;
		}
	}

	/**
	 * Called from the network thread, so the dialog is built on the UI thread. cancelable is false
	 * when the server first lists files, so a file must be picked, and true when opened from the
	 * menu.
	 */
	private void showFileSelectView(final String filePaths, final boolean cancelable) {
        this.runOnUiThread(new Runnable(){
        	public void run() {
        		final FileSelectDialogFragment df = new FileSelectDialogFragment(filePaths, cancelable);
        		df.setShowsDialog(true);
        		MiscUtil.ShowDialogFragment(MainActivity.this, df, "FileSelectDialogFragment");
           }
        });
	}
	
	/**
	 * Callback from the file dialog; the load request makes the server answer with a READY line,
	 * handled in commandLoop.
	 */
	public void FileSelectViewResult(String fileName) {
		if (networkThread != null) {
			networkThread.sendLoadFile(registered, fileName);
		}
	}

	private void showPresentationAlarmView() {
		// The flag is set before the UI work is posted, so a second request before the dialog's
		// answer does nothing; PresentationViewResult clears it.
		if (!mAlarmViewRequested) {
			mAlarmViewRequested = true;
	        this.runOnUiThread(new Runnable(){
	        	public void run() {
	        		
	        		
	        		// Reads slideInfo when the runnable runs, not when the request was made.
	        		String line1Text = MainActivity.this.slideInfo.getFileName();
	        		String line2Text = String.format("(%d/%d)", MainActivity.this.slideInfo.getCurSlide(), MainActivity.this.slideInfo.getTotalSlides());
	        		
	        		final PresentationAlarmDialogFragment df = new PresentationAlarmDialogFragment(line1Text, line2Text);
	        		df.setShowsDialog(true);
	        		MiscUtil.ShowDialogFragment(MainActivity.this, df, "PresentationAlarmDialogFragment");
	           }
	        });
		}
	}

	/**
	 * Callback from the alarm dialog. It tells the server to run the show, enables navigation, and
	 * starts a countdown only for a nonzero time; for example, 0 h 0 min starts no clock.
	 */
	public void PresentationViewResult(int hour, int minute, boolean recordingEnabled) {
		mAlarmViewRequested = false;
			
		networkThread.sendRunCommand(true);
		mAlarmViewDone = true;
		if (hour > 0 || minute > 0) {
			TimerInfo timerInfo = new TimerInfo(hour, minute);
			startClock(timerInfo);
		}
		updateSlideInfoUI();	
		
		if (recordingEnabled) StartRecording();
		
		// From now on the util calls SendScreenCapRequest on its timer and waits for the
		// SCREENCAP_OK reply, which commandLoop reports through ReceiveResponse.
		mLiveScreenUpdateUtil.StartTimer();
		
	}
	
	public void StartRecording() {
		// Skips the start if a recording is already running or the device cannot record.
		if (!mAudioRecorder.mIsRecording && AudioRecorder.CanRecord()) {
			mAudioRecorder.StartRecording(this.slideInfo);
		}
	}
	
	public void StopRecording() {
		if (mAudioRecorder.mIsRecording) {
			mAudioRecorder.StopRecording(this);
		}
	}

	/**
	 * Must run on the UI thread. It fills the title and page text, for example "3/12". Each of the
	 * current and next slide images is taken from the cache when present and requested from the
	 * server otherwise, with the IMAGE_OK reply filling the view later.
	 */
	private void updateSlideInfoUI() {

		this.mInfoViewFragment.SetTitle(slideInfo.getFileName());
		this.mInfoViewFragment.SetPageNum(String.format("%d/%d", slideInfo.getCurSlide(), slideInfo.getTotalSlides()));
		
		final int curSlideIdx = slideInfo.getCurSlide();
		byte[] imageData = this.slideInfo.getImage(curSlideIdx, this);	
		if (imageData != null) {
			mSlideViewFragment.updateImageUI(imageData, this.slideInfo);
		} else {
			networkThread.sendImageCommand(registered, curSlideIdx);
		}

		// The next slide is skipped on the last slide; for example, on 12 of 12 the index 13
		// exceeds 12, so nothing is shown or requested.
		int nextSlideIdx = curSlideIdx + 1;		
		if (nextSlideIdx <= this.slideInfo.getTotalSlides()) {
			imageData = this.slideInfo.getImage(nextSlideIdx, this);
			if (imageData != null) {
				this.mMultiViewFragment.SetNextSlideImage(imageData, nextSlideIdx);
			}
			else {
				networkThread.sendImageCommand(registered, nextSlideIdx);
			}
		}
		
		String notes = this.slideInfo.getNote(slideInfo.getCurSlide());
		// The notes use font size 16 and color 0 when those settings were never saved.
		int fontSize = mSettings.getInt(Constants.FONT_SIZE, 16);
		int fontColor = mSettings.getInt(Constants.FONT_COLOR, 0); 
		this.mMultiViewFragment.SetNotes(notes, fontSize, fontColor);
	}

	public void GotoNextPage() {
		// Ignored until the presentation has started and slide info exists. For example, on slide
		// 14 NEXT is sent, while on slide 15 dialog 15 is shown and nothing is sent.
		if (mAlarmViewDone) {
			if (slideInfo == null) return;
			if (slideInfo.getCurSlide() >= 15) {
				showDialog(15);
			} else {
				playClickSound();											
				// Resets the gallery fling flag and removes the annotation icons before moving, so
				// icons placed on this slide do not carry over.
				this.mMultiViewFragment.mFlingOccuredOnGallery = false;
				this.mSlideViewFragment.ClearAnotationIcons();
				if (networkThread != null) networkThread.sendNavCommand(registered, "NEXT");
			}
		}
	}

	/**
	 * Same as GotoNextPage but with no slide limit check.
	 */
	public void GotoPreviousPage() {
		if (mAlarmViewDone) {
			if (slideInfo == null) return;
			playClickSound();
			this.mMultiViewFragment.mFlingOccuredOnGallery = false;
			this.mSlideViewFragment.ClearAnotationIcons();
			if (networkThread != null) networkThread.sendNavCommand(registered, "PREVIOUS");
		}
	}
	

	private void playClickSound() {
		// A sound index of 0 or less means silent; the default is 1. The 20 ms buzz happens either
		// way.
		int soundIdx = mSettings.getInt(Constants.CLICK_SOUND_IDX, 1);
		if (soundIdx > 0) {
			SoundUtil.play(this, soundIdx);
		}
		vibrator.vibrate(20);
	}

	/**
	 * Blanks the server's screen and opens the dialog whose Cancel sends the unblank command.
	 */
	public void PauseButtonHandler() {
		if (networkThread != null) {
			networkThread.sendBlankScreenCommand(registered, true);
			this.showDialog(Constants.DIALOG.DIALOG_BLANK_SCREEN_CANCEL);
		}
	}

	public void SwitchPptHandler() {
		showFileSelectView(mFilePaths, true);
	}

	public void OptionsButtonHandler() {
		OptionsFragment fragment = new OptionsFragment();
        fragment.setShowsDialog(true);
        MiscUtil.ShowDialogFragment(MainActivity.this, fragment, "OptionsFragment");
        
	}

	/**
	 * Counts down on its own thread and posts the remaining time to the info view about once a
	 * second. When the time runs out it shows 00:00:00 and buzzes for one second; an interrupt
	 * stops it without that final update.
	 */
	private void startClock(final TimerInfo timerInfo) {
		threadClock = new Thread(new Runnable() {
			private IClickrHandler mHandler;

			public void run() {
				Looper myLooper = Looper.myLooper();
				Looper mainLooper = Looper.getMainLooper();

				if (myLooper == null) {
					mHandler = new IClickrHandler(mainLooper);
				} else {
					mHandler = new IClickrHandler(myLooper);
				}

				long startTs = new Date().getTime();
				// For example, 1 h 30 min gives (3600 + 1800) * 1000 = 5,400,000 ms past the
				// start.
				long stopTs = startTs + (timerInfo.hour * 60 * 60 + timerInfo.minute * 60) * 1000;
				long diff = stopTs - startTs;

				while (diff >= 0) {
					final long hour, minute, sec;
					// Splits the remaining milliseconds; for example, 3,723,000 ms gives hour 1,
					// minute (3,723,000 - 3,600,000) / 60,000 = 2 and sec 3000 / 1000 = 3, shown
					// as "01:02:03".
					hour = diff / (60 * 60 * 1000);
					minute = (diff - 60 * hour * 60 * 1000) / (60 * 1000);
					sec = (diff - 60 * hour * 60 * 1000 - 60 * minute * 1000) / 1000;
					final String s = String.format("%02d:%02d:%02d", hour, minute, sec);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mInfoViewFragment.SetClock(s);
						}
					});

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						MyLog.error(e);
						return; // onDestroy ends the countdown
					}

					// The remaining time is recomputed from the wall clock rather than
					// decremented, so sleep drift does not add up.
					diff = stopTs - new Date().getTime();
				}

				
				final String s = String.format("%02d:%02d:%02d", 0, 0, 0);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mInfoViewFragment.SetClock(s);
						vibrator.vibrate(1000);
					}
				});
				
			}
		});
		threadClock.start();
	}

	@Override
	public void SendScreenCapRequest() {
		if (networkThread != null) {
			networkThread.sendScreenCapCommand(true);
		}
	}

	/**
	 * The network thread for one connection: run connects, then commandLoop handles server lines
	 * until shutdown or an error.
	 */
	public class CurrentThread extends NetworkThread {
				
		private IClickrHandler mHandler;

		public CurrentThread(SharedPreferences settings, ConnectInfo connectInfo) {
			super(settings, connectInfo);	
		}

		@Override
		public void run() {

			// Looper.myLooper is null on a thread with no looper, in which case PRELOAD messages
			// are handled on the main thread.
			Looper myLooper = Looper.myLooper();
			Looper mainLooper = Looper.getMainLooper();

			if (myLooper == null) {
				mHandler = new IClickrHandler(mainLooper);
			} else {
				mHandler = new IClickrHandler(myLooper);
			}

			// On a failed connection the error alarm and the wait-dialog cancel run on the UI
			// thread, and the thread ends.
			if (!connect()) {
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MainActivity.this.showAlarm(MainActivity.this, MainActivity.this.getResources().getString(R.string.alarm_connect_error));
						MainActivity.this.dialogWait.cancel();
					}
				});
			} else {
				commandLoop();
			}
		}

		@Override
		public void commandLoop() {
			try {
				// Once any READY has arrived, later FILES lines only refresh mFilePaths and no
				// longer force the file dialog open.
				boolean readyReveived = false;
				while (!shutdownRequested) {
					String cmdLine = readLine();
					MyLog.debug(String.format("server cmd = <%s>", cmdLine));
					if (cmdLine.indexOf("CONNECTED") == 0) {
						List<IconInfo> iconInfoList;
						// With more than two comma fields, the third is stored as the client
						// capability and the OS comes from "MAC" or "WIN" anywhere in the
						// upper-cased line. With fewer, "1.1" and Windows are assumed. If neither
						// word matches, serverOs keeps its previous value, and a null value falls
						// to the Mac icon list.
						if (cmdLine.split("[,]").length > 2) {
							String clientCap = cmdLine.split("[,]")[2].trim();
							mSettings.edit().putString(Constants.CLIENT_CAP, clientCap).commit();
							if (cmdLine.toUpperCase().indexOf("MAC") >= 0) {
								serverOs = CLIENT_OS.Mac;
							} else if (cmdLine.toUpperCase().indexOf("WIN") >= 0) {
								serverOs = CLIENT_OS.Win;
							}
						} else {
							mSettings.edit().putString(Constants.CLIENT_CAP, "1.1").commit();
							serverOs = CLIENT_OS.Win;
						}
	
						if (serverOs == CLIENT_OS.Win) {
							iconInfoList = IconInfo.GetWindowsIconInfoList();
						} else {
							iconInfoList = IconInfo.GetMacIconInfoList();
						}

						final List<IconInfo> list = iconInfoList;
						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {	
								MainActivity.this.dialogWait.cancel();
								MainActivity.this.showAlarm(MainActivity.this, String.format(getResources().getString(R.string.alarm_connect_success), ConnectInfo.sharedInstance.getHost()));
								// Each (re)connection disables navigation until a new presentation
								// is started from the alarm dialog.
								MainActivity.this.mAlarmViewDone = false;							
								MainActivity.this.mMultiViewFragment.SetAnnotationIconList(list);
							}
						});
					} else if (cmdLine.indexOf("FILES") == 0) {
						// Drops the first seven characters, so the line must start with exactly
						// "FILES, ".
						MainActivity.this.mFilePaths = cmdLine.substring("FILES, ".length());
						if (!readyReveived) {
							MainActivity.this.showFileSelectView(mFilePaths, false);
						}
					} else if (cmdLine.indexOf("READY") == 0) {
						String[] args = cmdLine.split(",");
						// Fields 1, 2 and 3 are the total slides, current slide and file name.
						// newSlideInfo discards any earlier cache for this load, and
						// updateSlideInfo then posts the UI refresh.
						newSlideInfo(new Integer(args[1].trim()), new Integer(args[2].trim()), args[3]);
						updateSlideInfo(new Integer(args[1].trim()), new Integer(args[2].trim()), args[3]);
						readyReveived = true;
						// The current slide's image comes from the cache if present; otherwise the
						// IMAGE_OK reply delivers it.
						int slideIdx = slideInfo.getCurSlide();
						byte[] image = slideInfo.getImage(slideIdx, MainActivity.this);
						if (image != null) {
							updateImage(image, slideIdx);
						} else {
							sendImageCommand(registered, slideIdx);
						}

						MainActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MainActivity.this.dialogWait.cancel();
								// Resets the gallery to one empty entry per slide before images
								// arrive.
								mMultiViewFragment.ClearGalleryImageList(slideInfo.getTotalSlides());
							}
						});
						
						// Preload is on by default. A PRELOAD message is posted first so the
						// handler opens the progress dialog, then every uncached slide from 1 to
						// the total is requested.
						boolean preloadSlide = mSettings.getBoolean(Constants.PRELOAD_SLIDES, true);
						if (preloadSlide) {
							mPreloading = true;
							Message msg = mHandler.obtainMessage(IClickrHandler.PRELOAD, 0, 0, cmdLine);
							mHandler.sendMessage(msg);
							
							for (int i = 0; i < slideInfo.getTotalSlides(); i++) {
								slideIdx = i + 1;
								byte[] img = slideInfo.getImage(slideIdx, MainActivity.this);
								if (img == null) {
									sendImageCommand(registered, slideIdx);
								} 
							}
						}

						// Without preload the alarm dialog opens now; with it, the PRELOAD handler
						// opens it once all images are cached.
						if (!mPreloading) {
							if (threadClock == null	|| !threadClock.isAlive()) {
								showPresentationAlarmView();
							}
						}
					} else if (cmdLine.indexOf("OK") == 0) {
						// Fields 1, 2 and 3 carry the new total, position and file name; when
						// hasNote accepts the fields, the integer in field 4 is passed to
						// readNotes and the note is cached under the current slide.
						String[] args = cmdLine.split(",");
						updateSlideInfo(new Integer(args[1].trim()),
								new Integer(args[2].trim()), args[3]);

						if (hasNote(args)) {
							String note = readNotes(new Integer(
									args[4].trim()));
							MyLog.debug(String.format(
									"save %d note to cache. ",
									slideInfo.getCurSlide()));
							slideInfo.setNote(slideInfo.getCurSlide(), note);
						}
						
						MainActivity.this.runOnUiThread(new Runnable() {
							public void run() {									
								// Gallery positions are zero-based, so slide n selects entry n -
								// 1.
								final int slideIdx = slideInfo.getMobileShowSlide();
								MainActivity.this.mMultiViewFragment.SetGallerySelectionIdx(slideIdx - 1);
							}
						});
						
					} else if (cmdLine.indexOf("IMAGE_OK") == 0) {
						String[] args = cmdLine.split(",");
						// Field 1 is the slide number and field 2 the image length passed to
						// readImage.
						final int slideIdx = new Integer(args[1].trim());
						int length = new Integer(args[2].trim());
						byte[] image = readImage(length);

						if (image != null) {
							final byte[] imageData = image;
							MainActivity.this.runOnUiThread(new Runnable() {
								public void run() {									
									MainActivity.this.mMultiViewFragment.AddToGallery(imageData, slideIdx - 1, slideInfo.getTotalSlides());
								}
							});
							
							slideInfo.setImage(slideIdx, image, MainActivity.this);
							
							MyLog.debug(String.format("save %d image to cache. ", slideIdx));

							// Only the current and next slides have views; for example, on slide 4
							// images 4 and 5 refresh the screen, while image 6 is only cached.
							if (slideIdx == slideInfo.getCurSlide() + 1 || slideIdx == slideInfo.getCurSlide()) {
								updateImage(image, slideIdx);							
							}
							// During preload each image received sends a PRELOAD message so the
							// progress dialog advances and the handler can detect completion.
							if (mPreloading) {
								Message msgUpdateLabel = mHandler.obtainMessage(IClickrHandler.PRELOAD, 0, 0, cmdLine);
								mHandler.sendMessage(msgUpdateLabel);
							}
						}
					} else if (cmdLine.indexOf("SCREENCAP_OK") == 0) {
						String[] args = cmdLine.split(",");
						final int slideIdx = new Integer(args[1].trim());
						int length = new Integer(args[2].trim());
						final byte[] image = readImage(length);
						if (image != null) {
							slideInfo.setImage(slideIdx, image, MainActivity.this);
							// update live view UI
							if (slideIdx == slideInfo.getMobileShowSlide()
									|| slideIdx == slideInfo.getCurSlide()) {
								// The cached image is refreshed on screen when it is the slide the
								// tablet shows or the current slide.
								updateImage(image, slideIdx);
							}
						}
						// Reported whether or not an image was read, so the live update util
						// always gets its response.
						mLiveScreenUpdateUtil.ReceiveResponse();

					} else {
						// Unknown lines are logged and skipped; the loop keeps reading.
						MyLog.debug("--- can not receive cmd from server. ---");
					}

				}

			} catch (Exception e) {
				MyLog.error(e);
				if (!shutdownRequested) {
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MainActivity.this.showAlarm(MainActivity.this, MainActivity.this.getResources().getString(R.string.alarm_connect_error));
						}
					});
				}
			}

		}
		
	    /**
	     * The slide check runs on the UI thread against slideInfo at that moment, so an image that
	     * is no longer current or next is dropped from view.
	     */
	    private void updateImage(final byte[] imageData, final int slideIdx) {

	    	MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {									
					if (slideIdx == slideInfo.getCurSlide()) {
						mSlideViewFragment.updateImageUI(imageData, slideInfo);
					} else if (slideIdx == slideInfo.getCurSlide() + 1) {
						MainActivity.this.mMultiViewFragment.SetNextSlideImage(imageData, slideIdx);
					}
				}
			});
	    }
		
		/**
		 * Creates a fresh cache for the given position, with peek mode read from settings (default
		 * false).
		 */
		private void newSlideInfo(int totalSlides, int curSlide, String fileName) {
			boolean peekMode = mSettings.getBoolean(Constants.PEEK_MODE, false);
			slideInfo = new SlideInfo(totalSlides, curSlide, fileName);
			slideInfo.setPeekMode(peekMode);
		}

		/**
		 * A new SlideInfo is made when none exists or the file name differs; otherwise the same
		 * object is updated in place, keeping its cached images and notes. Either way a UI refresh
		 * is posted.
		 */
		private void updateSlideInfo(int totalSlides, int curSlide, String fileName) {
			if (slideInfo == null) {
				newSlideInfo(totalSlides, curSlide, fileName);
			} else {
				String f = slideInfo.getFileName();
				if (fileName.compareTo(f) != 0) {
					newSlideInfo(totalSlides, curSlide, fileName);
				} else {
					slideInfo.setTotalSlides(totalSlides);
					slideInfo.setCurSlide(curSlide);
					slideInfo.setFileName(fileName);
				}
			}

			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateSlideInfoUI();
				}
			});
		}
		
	}

	/**
	 * Handles only the PRELOAD message, sent by the network thread to track slide preloading.
	 */
	public class IClickrHandler extends Handler {

		private static final int PRELOAD = 8;
		public IClickrHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			if (msg != null) {
				switch (msg.what) {

				// Each PRELOAD first cancels the wait dialog. When the cached image count equals
				// the total, preloading ends: the progress dialog is dismissed and the alarm
				// dialog opens unless a countdown is running.
				case PRELOAD:
					MainActivity.this.dialogWait.cancel();
					if (slideInfo.getImageSize() == slideInfo.getTotalSlides()) {
						
						if (mPreloadDialogFragment != null) {
							if (mPreloadDialogFragment.isAdded()) {
								mPreloadDialogFragment.dismiss();
							}
							mPreloadDialogFragment = null;
						}
						
						mPreloading = false;
						if (threadClock == null || !threadClock.isAlive()) {						
							showPresentationAlarmView();
						}
					} else {
						
						// The first message only creates and shows the progress dialog and then
						// breaks out; later messages update it.
						if (mPreloadDialogFragment == null) {
							mPreloadDialogFragment = new PreloadDialogFragment();
					        mPreloadDialogFragment.setShowsDialog(true);
					        MiscUtil.ShowDialogFragment(MainActivity.this, mPreloadDialogFragment, "PreloadDialogFragment");
					        // Runs the pending show at once, so the fragment is added before the
					        // next message calls UpdateText on it.
					        getFragmentManager().executePendingTransactions();
					        break;
						}
						
						// Shows the count of the image being loaded; for example, with 5 of 12
						// cached the text gets 6 and 12 and the bar shows 5 of 12.
						mPreloadDialogFragment.UpdateText(String.format(getResources().getString(R.string.alarm_preloading_slides, slideInfo.getImageSize() + 1, slideInfo.getTotalSlides())));
						mPreloadDialogFragment.UpdateProgressBar(slideInfo.getTotalSlides(), slideInfo.getImageSize() );
						
					}
					break;
				}
			}
		}
	}

	/**
	 * Each callback returns early once the activity is finishing. allow stores "reg" as true;
	 * dontAllow and applicationError both end the check as a denial, and applicationError also
	 * shows the error code's name.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow() {
            if (isFinishing()) {
                return;
            }
            Log.i("Licenser", "allow");
            finishLicenseCheck(true);
            mSettings.edit().putBoolean("reg", true).commit();
        }

        public void dontAllow() {
            if (isFinishing()) {
                return;
            }
            Log.i("Licenser", "dontAllow");
            finishLicenseCheck(false);
        }

        public void applicationError(ApplicationErrorCode errorCode) {
            if (isFinishing()) {
                return;
            }
            Log.i("Licenser", "applicationError");
            String result = String.format("Licensing error code %s", errorCode.name());
            MainActivity.this.showAlarm(MainActivity.this, result);
            finishLicenseCheck(false);
            
        }
	}

}
