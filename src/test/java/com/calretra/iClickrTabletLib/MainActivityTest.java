/*
 * Drives the tablet main activity end to end against a local test host started fresh for each
 * test, on a screen configured 800 dp wide and 1280 dp tall in portrait. setUp reports Wi-Fi as
 * connected and brings the activity up. Each test first runs present(), which uses the Add-IP,
 * file-select and alarm dialogs to connect, load a presentation and start it. The test then
 * presses buttons, menu items, gallery items or touches, and checks both the commands the host
 * logged and what the panels show. Every view lookup goes through fm(), which runs queued
 * main-thread work and pending fragment transactions first, so lookups see the fragments as they
 * stand after the last action.
 */
package com.calretra.iClickrTabletLib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calretra.TestHost;
import com.calretra.iClickrTabletLib.Fragment.OptionsFragment;
import com.calretra.iclickr2.data.DatabaseHandler;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Predicate;

/**
 * The qualifiers fix the screen at 800 by 1280 dp in portrait. The 600-pixel slide height asserted
 * in presentsDemo is the 800 width times 3/4 for a 4:3 slide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
public class MainActivityTest {
	/**
	 * Fragment ids passed to panel() and text(): the lower multi-view panel and the info line.
	 */
	private static final int MULTI = R.id.multi_view_fragment, INFO = R.id.info_view_fragment;
	/**
	 * Started in setUp and stopped in tearDown, so each test sees only its own received commands.
	 */
	private HostStandIn host;
	private ActivityController<MainActivity> ctl;
	private MainActivity act;
	/**
	 * The icon bar's view, looked up once in setUp; tests find its buttons through it.
	 */
	private View bar;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start(false);
		// Reports a connected Wi-Fi network before the activity is built, so anything it reads
		// from ConnectivityManager during start-up already sees one.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// setup() carries the activity through create, start and resume, so the connection dialog
		// is up when a test begins.
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		act = ctl.get();
		bar = fm().findFragmentById(R.id.icon_bar_fragment).getView();
	}

	@After
	public void tearDown() throws Exception {
		// The activity's lifecycle is ended before its threads are stopped.
		ctl.pause().stop().destroy();
		// There is only a network thread once a connection was made. Its join is capped at 5 s, so
		// a stuck thread cannot hang the run.
		if (act.networkThread != null) {
			act.networkThread.destory();
			act.networkThread.join(5000);
		}
		// a live-screen pacing thread may still be about to send on the shared streams
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (Arrays.toString(t.getStackTrace()).contains("LiveScreenUpdateUtil")) {
				// A pacing thread is found by its stack containing LiveScreenUpdateUtil, then
				// interrupted and given up to 5 s to end.
				t.interrupt();
				t.join(5000);
			}
		// The host stops last, after nothing on the app side can still write to it.
		host.stop();
	}

	/**
	 * Idles the main looper and then applies pending fragment transactions, so commits the
	 * activity posted in response to the last action are visible to findFragmentBy*.
	 */
	private FragmentManager fm() {
		shadowOf(Looper.getMainLooper()).idle();
		act.getFragmentManager().executePendingTransactions();
		return act.getFragmentManager();
	}

	/**
	 * Returns null while no fragment has the tag. present() relies on this to wait for dialogs to
	 * appear.
	 */
	private DialogFragment dialog(String tag) {
		return (DialogFragment) fm().findFragmentByTag(tag);
	}

	/**
	 * Throws unless the tagged dialog fragment exists and has created its dialog.
	 */
	private View view(String tag, int id) {
		return dialog(tag).getDialog().findViewById(id);
	}

	private View panel(int fragment, int id) {
		return fm().findFragmentById(fragment).getView().findViewById(id);
	}

	/**
	 * Trimmed, so expected values such as "1/3" compare without surrounding whitespace.
	 */
	private String text(int fragment, int id) {
		return ((TextView) panel(fragment, id)).getText().toString().trim();
	}

	/**
	 * Polls for up to 10 s until the page label reads exactly expected, for example "2/3" after a
	 * NEXT on Demo.
	 */
	private void page(String expected) throws Exception {
		TestHost.idleUntil(() -> text(INFO, R.id.page_num_text_view).equals(expected), 10000);
	}

	private static String notes(String name, int n) throws Exception {
		// Reads <name>/<n>.txt from the presentations folder as UTF-8 and trims it the same way
		// text() trims the notes view.
		return new String(Files.readAllBytes(new File(TestHost.PRESENTATIONS, name + "/" + n + ".txt").toPath()), "UTF-8").trim();
	}

	/** Idles until the host has received a command starting with prefix; returns it. */
	private String sent(String prefix) throws Exception {
		// One-element array so the polling lambda can hand the matching command back out.
		String[] hit = new String[1];
		// Takes the first matching command in arrival order. It waits up to 10 s.
		TestHost.idleUntil(() -> (hit[0] = host.received().stream().filter(c -> c.startsWith(prefix)).findFirst().orElse(null)) != null, 10000);
		return hit[0];
	}

	/** Runs a user action and returns the command it sends; earlier ones are forgotten. */
	private String send(String prefix, Runnable action) throws Exception {
		// Clearing the log first stops an older command with the same prefix from ending the wait
		// at once.
		host.clearReceived();
		action.run();
		return sent(prefix);
	}

	/** Runs an action that must send no NEXT or GOTO: the previous button, pressed after it, arrives first. */
	private void blocked(Runnable action) throws Exception {
		host.clearReceived();
		action.run();
		// Lets the action's main-thread work finish before the previous button is pressed, so any
		// NEXT or GOTO it caused is already queued ahead of PREVIOUS.
		shadowOf(Looper.getMainLooper()).idle();
		act.findViewById(R.id.prev_button).performClick();
		sent("PREVIOUS");
		// Once PREVIOUS has arrived, an earlier NEXT or GOTO would already be in the log. The
		// failure message prints the whole log.
		assertTrue(host.received().toString(), host.received().stream().noneMatch(c -> c.startsWith("NEXT") || c.startsWith("GOTO")));
	}

	/** A gesture from the first point to the last, 20 ms a step, starting t ms later than others. */
	private void touch(View v, long t, float... xy) {
		// Offsets are 0 because dispatchTouchEvent on a view takes coordinates local to that view.
		gesture(v::dispatchTouchEvent, 0, 0, t, xy);
	}

	/** The same on the slide image, dispatched through the activity's window as a finger would. */
	private void touchSlide(long t, float... xy) {
		int[] at = new int[2];
		// The image's position in the window is added to each point, so callers give xy relative
		// to the slide image's top-left corner.
		panel(R.id.slide_view_fragment, R.id.SlideImageView).getLocationInWindow(at);
		gesture(act::dispatchTouchEvent, at[0], at[1], t, xy);
	}

	/**
	 * Reads xy as x,y pairs: the first pair is DOWN, the last is UP and the rest are MOVE. Event
	 * times are 1000 + t + i*10 with i stepping by 2, so four points fall at 1000, 1020, 1040 and
	 * 1060 when t is 0. A single pair sends only DOWN, with no UP. Two equal pairs make a tap.
	 */
	private static void gesture(Predicate<MotionEvent> target, int dx, int dy, long t, float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Each event of one gesture shares the down time 1000 + t. Separate gestures therefore
			// need distinct t values; the double tap in presentsDemo uses 2000 and 2100.
			target.test(MotionEvent.obtain(1000 + t, 1000 + t + i * 10, action, xy[i] + dx, xy[i + 1] + dy, 0));
		}
	}

	/** Lets the panel animations run. */
	private void settle() {
		// Advances the main looper clock by 2 s so the timed panel animations run to the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Connects through the Add-IP dialog with 127.0.0.1, loads the named presentation and starts it from the alarm. */
	private void present(String name, int minutes) throws Exception {
		// Needs the connection dialog that the activity shows at start.
		view("ConnectionDialogFragment", R.id.ButtonAdd).performClick();
		AlertDialog ip = (AlertDialog) dialog("AddIpDialogFragment").getDialog();
		((EditText) ip.findViewById(R.id.EditTextHostIp)).setText("127.0.0.1");
		ip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idleUntil(() -> dialog("FileSelectDialogFragment") != null, 10000);
		pick(name);
		TestHost.idleUntil(() -> dialog("PresentationAlarmDialogFragment") != null, 10000);
		// The preload dialog must already be gone once the alarm dialog is up.
		assertNull("preload dialog closed", dialog("PreloadDialogFragment"));
		assertEquals(name, ((TextView) view("PresentationAlarmDialogFragment", R.id.TextViewSelectFileName)).getText().toString().trim());
		((TimePicker) view("PresentationAlarmDialogFragment", R.id.TimePicker01)).setMinute(minutes);
		view("PresentationAlarmDialogFragment", R.id.ButtonStart).performClick();
		// Waits for RUN first, then for the first page label. The expected total is 3 for Demo and
		// 17 otherwise; only Demo and Long are used.
		sent("RUN");
		page(name.equals("Demo") ? "1/3" : "1/17");
	}

	private void pick(String name) {
		AdapterView<?> files = (AdapterView<?>) view("FileSelectDialogFragment", R.id.ListViewFilePath);
		// Clicks every entry whose text ends with name, so more than one matching entry would each
		// be clicked.
		for (int i = 0; i < files.getCount(); i++)
			if (String.valueOf(files.getItemAtPosition(i)).endsWith(name))
				shadowOf(files).performItemClick(i);
	}

	/** Job 14: connect, Demo preloaded, alarm, run; title, page, running clock, notes, slide and next-slide images, all on screen; fling and double tap on the slide through the window page. */
	@Test
	public void presentsDemo() throws Exception {
		present("Demo", 1);
		String n1 = notes("Demo", 1), n2 = notes("Demo", 2);
		// indexOf gives -1 for an absent command, so this fails unless "IMAGE, 1, 3" was logged
		// and came before "RUN, 1".
		int last = host.received().indexOf("IMAGE, 1, 3");
		assertTrue(last >= 0 && last < host.received().indexOf("RUN, 1"));
		assertEquals("Demo", text(INFO, R.id.title_text_view));
		TestHost.idleUntil(() -> text(INFO, R.id.clock_text_view).startsWith("00:00:5"), 10000);
		TestHost.idleUntil(() -> text(MULTI, R.id.SlideNotesView).equals(n1), 10000);
		TestHost.idleUntil(() -> ((ImageView) panel(R.id.slide_view_fragment, R.id.SlideImageView)).getDrawable() != null
				&& ((ImageView) panel(MULTI, R.id.SlideImageView)).getDrawable() != null, 10000);

		// the whole 4:3 slide, then the info line, the multi-view panel and the icon bar, all on screen
		int[] at = new int[2];
		int bottom = 0;
		// Each panel's top must be at or below the bottom of the one before it, with a non-zero
		// height. This checks they stack in this order without overlapping.
		for (int id : new int[] { R.id.slide_view_fragment, INFO, MULTI, R.id.icon_bar_fragment }) {
			View v = fm().findFragmentById(id).getView();
			v.getLocationInWindow(at);
			assertTrue(at[1] >= bottom && v.getHeight() > 0);
			bottom = at[1] + v.getHeight();
		}
		assertEquals(600, fm().findFragmentById(R.id.slide_view_fragment).getView().getHeight());
		// The last bottom must fit inside the window, so all four panels are on screen at once.
		assertTrue(bottom <= act.getWindow().getDecorView().getHeight());
		// A right-to-left drag along y = 300, from x 700 to 100, sends NEXT. The left-to-right
		// drag after it sends PREVIOUS.
		send("NEXT", () -> touchSlide(0, 700, 300, 500, 300, 300, 300, 100, 300));
		page("2/3");
		TestHost.idleUntil(() -> text(MULTI, R.id.SlideNotesView).equals(n2), 10000);
		send("PREVIOUS", () -> touchSlide(1000, 100, 300, 300, 300, 500, 300, 700, 300));
		page("1/3");
		// Two taps at the slide centre, 100 ms apart, make a double tap, and that sends NEXT.
		send("NEXT", () -> {
			touchSlide(2000, 400, 300, 400, 300);
			touchSlide(2100, 400, 300, 400, 300);
		});
		page("2/3");
	}

	/** Job 14: icon bar buttons select panels; touch pad moves and clicks; jump gallery goes to a slide; annotation icons send SHAPE, POINTER, CLEAR. */
	@Test
	public void panelsReachTheHost() throws Exception {
		present("Demo", 0);
		// Choosing the peek panel shows the next-slide image and hides the notes scroll view.
		bar.findViewById(R.id.peek_button).performClick();
		settle();
		assertTrue(bar.findViewById(R.id.peek_button).isSelected());
		assertFalse(bar.findViewById(R.id.slidenotes_button).isSelected());
		assertEquals(View.VISIBLE, panel(MULTI, R.id.SlideImageView).getVisibility());
		assertEquals(View.GONE, panel(MULTI, R.id.SlideNotesScrollView).getVisibility());

		// Opening the touch pad sends this exact POINTER command.
		assertEquals("POINTER, 1, 2, -1.000000, -1.000000", send("POINTER", () -> bar.findViewById(R.id.touchpad_button).performClick()));
		settle();
		View pad = panel(MULTI, R.id.MouseTouchPadView);
		// Four points stepping by +50 in x and +20 in y. Fields 2 and 3 of the split command hold
		// the movement and must both be positive.
		String[] move = send("MOUSE_MOVEMENT", () -> touch(pad, 0, 100, 100, 150, 120, 200, 140, 250, 160)).split(", ");
		assertTrue(Float.parseFloat(move[2]) > 0 && Float.parseFloat(move[3]) > 0);
		// equal finger steps move the remote cursor by equal steps
		TestHost.idleUntil(() -> host.received().stream().filter(c -> c.startsWith("MOUSE_MOVEMENT")).count() >= 2, 10000);
		// Identical finger steps must give identical MOUSE_MOVEMENT commands, so at most one
		// distinct string appears.
		assertEquals(1, host.received().stream().filter(c -> c.startsWith("MOUSE_MOVEMENT")).distinct().count());
		assertEquals("MOUSE_CLICK, 1, 0", send("MOUSE_CLICK", () -> panel(MULTI, R.id.MouseButtonLeft).performClick()));
		assertEquals("MOUSE_CLICK, 1, 1", send("MOUSE_CLICK", () -> panel(MULTI, R.id.MouseButtonRight).performClick()));

		assertEquals("POINTER, 1, 0, -1.000000, -1.000000", send("POINTER", () -> bar.findViewById(R.id.jumpto_button).performClick()));
		settle();
		assertEquals(View.VISIBLE, panel(MULTI, R.id.JumpToSlideView).getVisibility());
		AdapterView<?> gallery = (AdapterView<?>) panel(MULTI, R.id.Gallery01);
		assertEquals(3, gallery.getCount());
		// Gallery positions start at 0 while slides start at 1, so position 2 becomes "GOTO, 1,
		// 3".
		assertEquals("GOTO, 1, 3", send("GOTO", () -> shadowOf(gallery).performItemClick(2)));
		// The log was cleared before the gallery click, so the POINTER found here was sent after
		// the jump.
		assertEquals("back on the touch pad", "POINTER, 1, 2, -1.000000, -1.000000", sent("POINTER"));
		page("3/3");

		bar.findViewById(R.id.annotation_button).performClick();
		settle();
		AdapterView<?> icons = (AdapterView<?>) panel(MULTI, R.id.AnnotationGallery);
		shadowOf(icons).performItemClick(2);
		// Container on the slide view that holds one child for each drawn annotation.
		ViewGroup drawn = (ViewGroup) panel(R.id.slide_view_fragment, R.id.IconDrawContainer);
		// The slide image is 800 by 600, so a tap at (200, 150) sends 200/800 and 150/600, which
		// is 0.25 and 0.25. The tap at (400, 300) below sends 0.5 and 0.5.
		assertEquals("SHAPE, 1, 0, 0.250000, 0.250000", send("SHAPE", () -> touchSlide(0, 200, 150, 200, 150)));
		assertEquals("shape shown", 1, drawn.getChildCount());
		shadowOf(icons).performItemClick(0);
		assertEquals("POINTER, 1, 0, 0.500000, 0.500000", send("POINTER", () -> touchSlide(1000, 400, 300, 400, 300)));
		assertEquals("pointer shown", 2, drawn.getChildCount());
		// Icon 7 sends CLEAR and removes every drawn annotation child.
		send("CLEAR", () -> shadowOf(icons).performItemClick(7));
		assertEquals(0, drawn.getChildCount());
	}

	/** Job 14: the action-bar items; pause blanks the host until its Cancel; Options opened twice stays one dialog; switch loads another file. */
	@Test
	public void menuItems() throws Exception {
		present("Demo", 0);
		// The items are inflated into a RoboMenu and handed straight to onOptionsItemSelected,
		// with no action bar involved.
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		send("NEXT", () -> act.onOptionsItemSelected(menu.findItem(R.id.nextMenuItem)));
		page("2/3");
		send("PREVIOUS", () -> act.onOptionsItemSelected(menu.findItem(R.id.prevMenuItem)));
		page("1/3");
		// Each row holds a menu item, the icon bar button it must select, and the multi-view child
		// it must make visible.
		int[][] panels = { { R.id.peekNextMenuItem, R.id.peek_button, R.id.SlideImageView }, { R.id.jumpToMenuItem, R.id.jumpto_button, R.id.JumpToSlideView },
				{ R.id.annotationMenuItem, R.id.annotation_button, R.id.AnnotationGallery }, { R.id.slideNotesMenuItem, R.id.slidenotes_button, R.id.SlideNotesScrollView } };
		for (int[] p : panels) {
			act.onOptionsItemSelected(menu.findItem(p[0]));
			settle();
			assertTrue(bar.findViewById(p[1]).isSelected());
			assertEquals(View.VISIBLE, panel(MULTI, p[2]).getVisibility());
		}

		// The pause item sends BLANK and opens the "Blanking Screen" dialog. That dialog's
		// positive button sends BLANK again, and the host then reports it is no longer blank.
		send("BLANK", () -> act.onOptionsItemSelected(menu.findItem(R.id.pauseMenuItem)));
		assertTrue(host.isBlank());
		AlertDialog blank = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Blanking Screen", shadowOf(blank).getTitle());
		send("BLANK", () -> blank.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		assertFalse(host.isBlank());

		act.onOptionsItemSelected(menu.findItem(R.id.optionsMenuItem));
		Dialog first = dialog("OptionsFragment").getDialog();
		// Choosing Options a second time replaces the first dialog: one OptionsFragment remains,
		// and only the new dialog is showing.
		act.onOptionsItemSelected(menu.findItem(R.id.optionsMenuItem));
		assertEquals(1, fm().getFragments().stream().filter(f -> f instanceof OptionsFragment).count());
		assertFalse(first.isShowing());
		assertTrue(dialog("OptionsFragment").getDialog().isShowing());
		view("OptionsFragment", R.id.ButtonDone).performClick();

		act.onOptionsItemSelected(menu.findItem(R.id.switchPptMenuItem));
		// A file dialog opened from the menu can be cancelled, unlike the one shown while
		// connecting.
		assertTrue(dialog("FileSelectDialogFragment").isCancelable());
		assertTrue(send("LOADFILE", () -> pick("Long")).endsWith("Long"));
		// Long has 17 slides, so the page label ends in "/17" once it has loaded.
		TestHost.idleUntil(() -> text(INFO, R.id.page_num_text_view).endsWith("/17"), 10000);
	}

	/** Job 14, lite limit: on Long past slide 15 the demo dialog shows and no NEXT or GOTO reaches the host. */
	@Test
	public void liteLimitStopsAtSlide15() throws Exception {
		present("Long", 0);
		bar.findViewById(R.id.jumpto_button).performClick();
		AdapterView<?> gallery = (AdapterView<?>) panel(MULTI, R.id.Gallery01);
		assertEquals(17, gallery.getCount());
		// Jumping to slide 15, gallery position 14, still reaches the host.
		assertEquals("GOTO, 1, 15", send("GOTO", () -> shadowOf(gallery).performItemClick(14)));
		page("15/17");
		// NEXT from slide 15 is held back and the demo dialog is shown.
		blocked(() -> act.findViewById(R.id.next_button).performClick());
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.demo_msg), shadowOf(demo).getMessage().toString());
		demo.dismiss();
		// A gallery jump to slide 16, position 15, is held back too, and the demo dialog shows
		// again.
		blocked(() -> shadowOf(gallery).performItemClick(15));
		assertTrue(demo.isShowing());
	}

	/** Job 14, options: font size slider and colour are saved and used for the notes; the click sound index is saved; the recording toggle records and stores it. */
	@Test
	public void optionsSaveFontSoundAndRecord() throws Exception {
		present("Demo", 0);
		bar.findViewById(R.id.options_button).performClick();
		// The preload toggle starts out checked.
		assertTrue(((Checkable) view("OptionsFragment", R.id.ProloadToggleButton)).isChecked());
		view("OptionsFragment", R.id.ButtonFontEdit).performClick();
		View slider = view("FontEditFragment", R.id.SliderFontSize);
		float x = slider.getWidth() * 0.3f;
		// Three equal points at 30% of the slider's width make a down, a move and an up in one
		// place. The saved size is then FONT_SIZE_BASE + 30.
		touch(slider, 0, x, 10, x, 10, x, 10);
		assertEquals(30 + Constants.FONT_SIZE_BASE, act.mSettings.getInt("FONT_SIZE", 0));
		((Spinner) view("FontEditFragment", R.id.Spinner01)).setSelection(3);
		// Runs the spinner's queued selection callback, which saves index 3 as FONT_COLOR.
		settle();
		assertEquals(3, act.mSettings.getInt("FONT_COLOR", 0));
		view("FontEditFragment", R.id.ButtonDone).performClick();

		view("OptionsFragment", R.id.ButtonSoundEdit).performClick();
		ViewGroup sounds = (ViewGroup) view("SoundEditFragment", R.id.ClickSoundRadioGroup);
		// Sound 1 is checked at first. Clicking child 3 saves CLICK_SOUND_IDX as 3.
		assertTrue(((Checkable) sounds.getChildAt(1)).isChecked());
		sounds.getChildAt(3).performClick();
		assertEquals(3, act.mSettings.getInt("CLICK_SOUND_IDX", 0));
		view("SoundEditFragment", R.id.ButtonDone).performClick();

		// External storage is reported as mounted before the recording toggle is pressed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		View rec = view("OptionsFragment", R.id.RecordingToggleButton);
		rec.performClick();
		assertTrue(act.mAudioRecorder.mIsRecording);
		rec.performClick();
		assertFalse(act.mAudioRecorder.mIsRecording);
		// Stopping the recording stores an entry named after the running presentation.
		assertEquals("Demo", new DatabaseHandler(act).getAllRecordings().get(0).getPptName().trim());
		view("OptionsFragment", R.id.ButtonDone).performClick();

		send("NEXT", () -> act.findViewById(R.id.next_button).performClick());
		page("2/3");
		TextView notes = (TextView) panel(MULTI, R.id.SlideNotesView);
		// The text size is in pixels. Dividing by scaledDensity gives the saved sp value,
		// FONT_SIZE_BASE + 30.
		assertEquals(30 + Constants.FONT_SIZE_BASE, notes.getTextSize() / act.getResources().getDisplayMetrics().scaledDensity, 0.01);
		assertEquals(act.getResources().getColor(Constants.FONT_COLORS[3]), notes.getCurrentTextColor());
	}
}
