package com.calretra.iclickr2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calretra.TestHost;
import com.calretra.iclickr2.R;
import com.calretra.iclickr2.data.ConnectInfo;
import com.calretra.iclickr2.util.Constants;
import com.calretra.stubs.HostStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Native graphics mode gives decoded bitmaps real pixel data, which shows() compares pixel by
 * pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainViewTest {
	/**
	 * Started by connect, or built directly in the Bluetooth test; null if a test fails before
	 * that, which tearDown allows for.
	 */
	private HostStandIn host;
	/**
	 * Lifecycle controller for main; tearDown and the destroy test drive pause, stop and destroy
	 * through it.
	 */
	private ActivityController<MainView> ctl;
	private MainView main;
	/**
	 * Request captured by the latest sub call and read by reply to return that screen's result.
	 */
	private ShadowActivity.IntentForResult req;
	/**
	 * Tests seed settings here before MainView starts and read back what the app saved, such as
	 * PEEK_MODE.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0);

	/**
	 * Shadow of the most recently created MediaPlayer, set by the create listener in setUp.
	 */
	private ShadowMediaPlayer click;
	/**
	 * Threads alive before the test, so tearDown and the destroy test only wait on threads the
	 * test caused.
	 */
	private Set<Thread> earlier;

	@Before
	public void setUp() {
		earlier = Thread.getAllStackTraces().keySet();
		// Every data source gets default media info, so players the app creates can prepare and
		// start under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> click = shadow);
	}

	@After
	public void tearDown() throws Exception {
		// Skipped when the test already destroyed the activity itself, as
		// destroyEndsConnectionAndCountdown does.
		if (main != null && !main.isDestroyed())
			ctl.pause().stop().destroy();
		if (host != null)
			host.stop();
		// the app notices the host closing, and no pending screen request writes into the next test's connection
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (!earlier.contains(t.getKey()) && (t.getKey() instanceof MainView.CurrentThread || Arrays.toString(t.getValue()).contains("LiveScreenUpdateUtil"))) {
				// Waits at most five seconds; the assertion below fails if the thread is still
				// running after that.
				t.getKey().join(5000);
				assertFalse(t.getKey().isAlive());
			}
	}

	/** Job 7: file list, alarm countdown, run; next/previous by buttons and flings with notes, image, vibration; live screen updates; Back stops and exits. */
	@Test
	public void presentsDemo() throws Exception {
		// Windows host, first file (Demo), one-minute alarm.
		start(false, 0, 1);
		// With one minute set, the countdown reads 00:01:ss or 00:00:ss once a minute has passed.
		TestHost.idleUntil(() -> at(1, 3) && text(R.id.TextViewNotes).equals(note(1)) && shows("Demo", 1)
				&& text(R.id.TextViewAlertTime).matches("00:0[01]:\\d\\d"), 10000);
		click(R.id.ButtonNext);
		// Next gives a 20 ms vibration and starts the click sound.
		assertEquals(20, shadowOf((Vibrator) main.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals(ShadowMediaPlayer.State.STARTED, click.getState());
		TestHost.idleUntil(() -> host.currentSlide() == 2 && at(2, 3) && text(R.id.TextViewNotes).equals(note(2)) && shows("Demo", 2), 10000);
		// Right-to-left drag from x 300 to 20 advances; the reverse drag below goes back a slide.
		fling(R.id.SlideImageView, 300, 20);
		// Slide 3 of Demo has no notes, so the placeholder text appears.
		TestHost.idleUntil(() -> at(3, 3) && text(R.id.TextViewNotes).equals("<No Slide Notes>") && shows("Demo", 3), 10000);
		fling(R.id.SlideImageView, 20, 300);
		TestHost.idleUntil(() -> at(2, 3), 10000);
		click(R.id.ButtonPrevious);
		TestHost.idleUntil(() -> host.currentSlide() == 1 && at(1, 3) && text(R.id.TextViewNotes).equals(note(1)), 10000);
		// Notes swaps the views: the notes become visible and the slide image is hidden.
		click(R.id.ButtonNotes);
		assertEquals(View.VISIBLE, main.findViewById(R.id.TextViewNotes).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.SlideImageView).getVisibility());
		// At least two screen captures show that live updates repeat rather than firing once.
		TestHost.idleUntil(() -> count("SCREENCAP") >= 2, 10000);

		main.onBackPressed();
		AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Stop the Presentation?", shadowOf(stop).getTitle().toString());
		stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Gives the queued dismissal and shutdown a pass before the finishing and process-kill
		// checks.
		TestHost.idleUntil(() -> true, 1000);
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** Job 7: the host going away mid-session tells the user and returns to the connection screen. */
	@Test
	public void lostConnectionReturnsToConnectView() throws Exception {
		// Host goes away right after RUN, with no alarm time set.
		start(false, 0, 0);
		host.stop();
		TestHost.idleUntil(main::isFinishing, 10000);
		assertEquals(ConnectView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(main.getString(R.string.alarm_connect_error), ShadowToast.getTextOfLatestToast());
	}

	/** Job 7: destroying the screen closes the connection and ends the countdown while the host stays up. */
	@Test
	public void destroyEndsConnectionAndCountdown() throws Exception {
		start(false, 0, 1);
		// Afterwards every new thread whose stack is inside a MainView inner class must end within
		// five seconds; the failure message shows its stack.
		ctl.pause().stop().destroy();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (!earlier.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("view.MainView$")) {
				t.getKey().join(5000);
				assertFalse(Arrays.toString(t.getValue()), t.getKey().isAlive());
			}
	}

	/** Job 7/8 lite limit: jump to slide 15 of Long; past it the demo dialog shows and no NEXT or GOTO 16 reaches the host. */
	@Test
	public void liteLimitHoldsPastSlide15() throws Exception {
		// Second file (Long), which has 17 slides.
		start(false, 1, 0);
		menu(R.id.ButtonJumpToSlide);
		assertTrue(main.findViewById(R.id.JumpToSlideView).isShown());
		Gallery gallery = main.findViewById(R.id.Gallery01);
		// Gallery positions are zero-based, so position 14 is slide 15 and position 15 below is
		// slide 16.
		gallery.performItemClick(null, 14, 14);
		TestHost.idleUntil(() -> host.currentSlide() == 15 && at(15, 17), 10000);
		click(R.id.ButtonNext);
		demoDialogShown();
		fling(R.id.SlideImageView, 300, 20);
		demoDialogShown();
		gallery.performItemClick(null, 15, 15);
		demoDialogShown();
		// Leaves time for any stray command to reach the host before the counts are taken.
		Thread.sleep(500);
		TestHost.idleUntil(() -> true, 1000);
		assertEquals(0, count("NEXT") + count("GOTO, 1, 16"));
		assertEquals(15, host.currentSlide());
	}

	/** Job 8: presenter menu blank and its cancel, peek mode (next slide shown, host stays), end show. */
	@Test
	public void presenterMenu() throws Exception {
		start(false, 0, 0);
		TestHost.idleUntil(() -> at(1, 3) && shows("Demo", 1), 10000);
		// Blanking holds until the dialog's positive button is clicked, which unblanks the host.
		menu(R.id.ButtonBlankScreen);
		TestHost.idleUntil(host::isBlank, 10000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idleUntil(() -> !host.isBlank(), 10000);

		// Peek mode shows the next slide (2) while the host stays on 1, and saves the setting.
		menu(R.id.ButtonTogglePeekMode);
		TestHost.idleUntil(() -> at(2, 3) && shows("Demo", 2), 10000);
		assertEquals(main.getString(R.string.main_view_showing_next), text(R.id.TextViewShowMode));
		assertEquals(1, host.currentSlide());
		assertTrue(prefs.getBoolean("PEEK_MODE", false));
		// Next moves the host to 2 and the screen on to 3.
		click(R.id.ButtonNext);
		TestHost.idleUntil(() -> host.currentSlide() == 2 && at(3, 3) && shows("Demo", 3), 10000);

		// Ending the show brings MainView back to the file list.
		menu(R.id.ButtonEndShow);
		TestHost.idleUntil(host::isEnded, 10000);
		sub(FileSelectView.class);
	}

	/** Job 8: in peek mode the next slide stays shown when the current slide's image arrives (live screen updates). */
	@Test
	public void peekModeKeepsNextSlideShown() throws Exception {
		// Seeded before start so MainView reads it at launch.
		prefs.edit().putBoolean("PEEK_MODE", true).commit();
		start(false, 0, 0);
		// Even after several screen captures of slide 1, the image still shows slide 2.
		TestHost.idleUntil(() -> count("SCREENCAP") >= 2, 10000);
		assertTrue(shows("Demo", 2));
	}

	/** Job 9: with preload on, every slide image is fetched before the alarm shows. */
	@Test
	public void preloadFetchesEverySlideFirst() throws Exception {
		prefs.edit().putBoolean("PRELOAD_SLIDES", true).commit();
		connect(false);
		pick(1);
		sub(PresentationAlarmView.class);
		// Long's 17 slide images must all have been asked for by the time the alarm screen is
		// requested.
		for (int n = 1; n <= 17; n++)
			assertTrue("IMAGE " + n, count("IMAGE, 1, " + n) > 0);
		TestHost.idleUntil(() -> main.findViewById(R.id.PreloadView).getVisibility() == View.INVISIBLE, 10000);
	}

	/** Job 10: landscape icon list (Windows), pointer, shape, word label, clear, touch pad moves, clicks and saved sensitivity reach the host. */
	@Test
	public void landscapeAnnotationsAndTouchPad() throws Exception {
		// Saved sensitivity that the touch pad slider must show.
		prefs.edit().putInt("MOUSE_SENSITIVITY", 80).commit();
		start(false, 0, 0);
		landscape();
		ListView icons = main.findViewById(R.id.IconListView);
		// A Windows host lists 8 icons; index 1 is the pointer, 2 a shape, 6 the word label, 7
		// clear and 0 the touch pad.
		assertEquals(8, icons.getCount());
		icons.performItemClick(null, 1, 1);
		touch(R.id.SlideImageViewLandscape, MotionEvent.ACTION_DOWN, 10, 10);
		// Only the prefix is matched; the touch coordinates follow it.
		await("POINTER, 1, 1, ");
		icons.performItemClick(null, 2, 2);
		touch(R.id.SlideImageViewLandscape, MotionEvent.ACTION_DOWN, 20, 20);
		await("SHAPE, 1, 0, ");
		icons.performItemClick(null, 6, 6);
		touch(R.id.SlideImageViewLandscape, MotionEvent.ACTION_DOWN, 30, 30);
		AbsoluteLayout drawn = main.findViewById(R.id.IconDrawContainer);
		// The label editor is the last child added to the draw container.
		EditText label = (EditText) drawn.getChildAt(drawn.getChildCount() - 1);
		label.setText("Hello");
		label.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		await("LABEL, 1, Hello, ");
		// Enter sends the label and removes the editor from the container.
		assertEquals(-1, drawn.indexOfChild(label));
		icons.performItemClick(null, 7, 7);
		await("CLEAR, 1");

		icons.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.MouseLayoutView).getVisibility());
		await("POINTER, 1, 2, ");
		assertEquals(80, ((SeekBar) main.findViewById(R.id.SensitivitySeekBar)).getProgress());
		// Waits for layout so touches fall inside the pad.
		TestHost.idleUntil(() -> main.findViewById(R.id.MouseTouchPadView).getWidth() > 0, 10000);
		touch(R.id.MouseTouchPadView, MotionEvent.ACTION_DOWN, 10, 10);
		// Moving from (10,10) to (90,60) gives positive x and y deltas, fields 2 and 3 once split
		// on ", ".
		touch(R.id.MouseTouchPadView, MotionEvent.ACTION_MOVE, 90, 60);
		String[] move = host.awaitCommand("MOUSE_MOVEMENT, 1, ", 10000).split(", ");
		assertTrue(Float.parseFloat(move[2]) > 0 && Float.parseFloat(move[3]) > 0);
		click(R.id.MouseButtonLeft);
		// Button index 0 is left and 1 is right.
		await("MOUSE_CLICK, 1, 0");
		click(R.id.MouseButtonRight);
		await("MOUSE_CLICK, 1, 1");
	}

	/** Job 10: a Mac host lists only the first pointer. */
	@Test
	public void macHostListsOnlyFirstPointer() throws Exception {
		start(true, 0, 0);
		landscape();
		// Against 8 icons for a Windows host.
		assertEquals(1, ((ListView) main.findViewById(R.id.IconListView)).getCount());
	}

	/** Job 4: tapping a paired device runs the RFCOMM path: BT TEST MESSAGE first, then the host's file list and a load. */
	@Test
	public void bluetoothPairedDeviceSession() throws Exception {
		// The host is not started on a port here; it serves over the shadow socket's streams
		// instead.
		host = new HostStandIn(TestHost.PRESENTATIONS, false);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Desk");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(Constants.BLUETOOTH_UUID));
		Thread serve = new Thread(() -> host.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()));
		// Daemon thread, so a host still blocked on the socket cannot keep the JVM alive.
		serve.setDaemon(true);
		serve.start();

		ConnectView connect = Robolectric.buildActivity(ConnectView.class).setup().get();
		ListView list = connect.findViewById(R.id.ListViewConnection);
		// The paired device sits second from the end of the connection list; the next line checks
		// its type.
		int pos = list.getCount() - 2;
		assertEquals(ConnectInfo.ConnectionType.Bluetooth, ((ConnectInfo) list.getItemAtPosition(pos)).getType());
		// Passes a real row view so the item click runs as it does for a user.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// MainView is built from the exact intent ConnectView started it with.
		ctl = Robolectric.buildActivity(MainView.class, shadowOf(connect).getNextStartedActivityForResult().intent).setup();
		main = ctl.get();
		pick(0);
		Activity alarm = sub(PresentationAlarmView.class);
		assertEquals("Demo", ((TextView) alarm.findViewById(R.id.TextViewSelectFileName)).getText().toString().trim());
		// The test message must come first, before the load request.
		assertEquals("BT TEST MESSAGE", host.received().get(0));
		assertTrue(host.received().get(1).startsWith("LOADFILE, 1, "));
	}

	/**
	 * Connects, picks a file, sets the alarm minutes, presses Start and returns the alarm result,
	 * then waits for RUN.
	 */
	private void start(boolean mac, int file, int minutes) throws Exception {
		connect(mac);
		pick(file);
		Activity alarm = sub(PresentationAlarmView.class);
		((TimePicker) alarm.findViewById(R.id.TimePicker01)).setMinute(minutes);
		alarm.findViewById(R.id.ButtonStart).performClick();
		reply(alarm);
		assertNotNull(host.awaitCommand("RUN, 1", 10000));
	}

	private void connect(boolean mac) throws Exception {
		host = TestHost.start(mac);
		// Set before MainView is built so it connects to the local host on the app's port.
		ConnectInfo.sharedInstance = new ConnectInfo(ConnectInfo.ConnectionType.IP, "127.0.0.1", Constants.PORT, null, null, false);
		ctl = Robolectric.buildActivity(MainView.class).setup();
		main = ctl.get();
	}

	private void pick(int file) throws Exception {
		Activity files = sub(FileSelectView.class);
		ListView list = files.findViewById(R.id.ListViewFilePath);
		// The host offers exactly two presentations: index 0 is Demo and 1 is Long.
		assertEquals(2, list.getCount());
		list.performItemClick(null, file, file);
		reply(files);
	}

	private Activity sub(Class<? extends Activity> c) throws Exception {
		// Polls for up to ten seconds and keeps the request in req for reply.
		TestHost.idleUntil(() -> (req = shadowOf(main).getNextStartedActivityForResult()) != null, 10000);
		assertEquals(c.getName(), req.intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, req.intent).setup().get();
	}

	private void reply(Activity sub) {
		// Uses req's intent to match the request, so it must follow the sub call that built this
		// screen.
		shadowOf(main).receiveResult(req.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
	}

	private void menu(int button) {
		click(R.id.ButtonMenu);
		// The menu opens as a dialog; the button is looked up inside it.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	private void landscape() throws Exception {
		TestHost.idleUntil(() -> shows("Demo", 1), 10000);
		// Switching the qualifiers and applying a configuration change rebuilds MainView in
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
		ctl.configurationChange();
		// A width over 40 means the landscape drawing area has been laid out.
		TestHost.idleUntil(() -> main.findViewById(R.id.IconDrawContainer).getWidth() > 40, 10000);
		assertEquals(View.GONE, main.findViewById(R.id.LinearLayoutPortrait).getVisibility());
	}

	private void demoDialogShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Since the latest dialog stays the same object after dismissal, each call passes only if
		// a new dialog was shown.
		assertTrue(d.isShowing());
		assertEquals(main.getString(R.string.demo_msg), shadowOf((AlertDialog) d).getMessage().toString());
		d.dismiss();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
	}

	private void touch(int id, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are equal, since each call sends a single event.
		main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/**
	 * Sends down, a move at the midpoint and up, 10 ms apart at y 50; for 300 to 20 the move lands
	 * at x 160.
	 */
	private void fling(int id, float from, float to) {
		View v = main.findViewById(id);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 50, 0));
	}

	private void await(String prefix) throws Exception {
		assertNotNull(prefix, host.awaitCommand(prefix, 10000));
	}

	private long count(String prefix) {
		// Counts every received command starting with the prefix, in any order.
		return host.received().stream().filter(s -> s.startsWith(prefix)).count();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private boolean at(int slide, int total) {
		// Counter text is slide and total, for example "2/3".
		return text(R.id.TextViewCurrentSlides).equals(slide + "/" + total);
	}

	private static String note(int n) {
		try {
			// Reads Demo/<n>.txt as UTF-8; the IOException is rethrown unchecked so this can be
			// called inside lambdas.
			return new String(Files.readAllBytes(new File(TestHost.PRESENTATIONS, "Demo/" + n + ".txt").toPath()), "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private boolean shows(String pres, int n) {
		// False until a bitmap is set; then compares pixels against the slide's PNG file.
		Drawable d = ((ImageView) main.findViewById(R.id.SlideImageView)).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap()
				.sameAs(BitmapFactory.decodeFile(new File(TestHost.PRESENTATIONS, pres + "/" + n + ".png").getPath()));
	}
}
