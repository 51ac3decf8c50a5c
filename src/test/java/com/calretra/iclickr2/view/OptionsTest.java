/*
 * Covers the options screens: toggles saved on the option screen, font size and colour, click
 * sound choice and the colour list rows, plus Clear Cache sent through MainView. open builds each
 * activity, flushes the main looper and records its controller so tearDown destroys every opened
 * screen. Settings are checked through the same preferences file the app writes. Only the Clear
 * Cache test starts a host, which tearDown stops when present.
 */
package com.calretra.iclickr2.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calretra.TestHost;
import com.calretra.iclickr2.R;
import com.calretra.iclickr2.data.ConnectInfo;
import com.calretra.iclickr2.ui.FontColorListAdapter;
import com.calretra.iclickr2.ui.HorizontalSlider;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	private Application app;
	private SharedPreferences prefs;
	private HostStandIn host;
	/**
	 * Every controller open creates, destroyed in tearDown.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("MyPrefsFile", 0);
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> c : opened)
			c.pause().stop().destroy();
		if (host != null)
			host.stop();
	}

	/**
	 * Flushes posted main-thread work before returning, so the screen's state is settled.
	 */
	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		idle();
		return c.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pops the next started activity, so each call checks a different start, and asserts its
	 * class.
	 */
	private static Intent started(Activity a, Class<?> cls) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Job 11: each toggle saves its key at once and the screen reads it back; How-To, Font and Sound open their screens; Done returns no clearing. */
	@Test
	public void togglesSaveAtOnceAndButtonsOpenScreens() {
		OptionView o = open(OptionView.class, null);
		int[] ids = { R.id.BlankToggleButton, R.id.PeekModeToggleButton, R.id.ProloadToggleButton, R.id.AnimationToggleButton };
		// Defaults in the same order as ids; each toggle is clicked once, so all flip.
		boolean[] defaults = { true, false, false, true };
		for (int i = 0; i < ids.length; i++) {
			ToggleButton t = o.findViewById(ids[i]);
			assertEquals(defaults[i], t.isChecked());
			t.performClick();
		}
		// Turning blanking off stores BLANK_COLOR 0 instead of a boolean.
		assertEquals(0, prefs.getInt("BLANK_COLOR", -1));
		assertTrue(prefs.getBoolean("PEEK_MODE", false));
		assertTrue(prefs.getBoolean("PRELOAD_SLIDES", false));
		assertFalse(prefs.getBoolean("ENABLE_ANIM", true));
		// A fresh screen must read every flipped value back.
		o = open(OptionView.class, null);
		for (int i = 0; i < ids.length; i++)
			assertEquals(!defaults[i], ((ToggleButton) o.findViewById(ids[i])).isChecked());

		o.findViewById(R.id.ButtonHowTo).performClick();
		assertEquals("file:///android_asset/Help.htm", started(o, HelpView.class).getStringExtra("url"));
		o.findViewById(R.id.ButtonFontEdit).performClick();
		started(o, FontView.class);
		o.findViewById(R.id.ButtonSoundEdit).performClick();
		started(o, ClickSoundView.class);
		o.findViewById(R.id.ButtonDone).performClick();
		assertTrue(o.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(o).getResultCode());
		// Done returns RESULT_OK, and its clear-cache extra is false.
		assertFalse(shadowOf(o).getResultIntent().getBooleanExtra("ret_clearCache", true));
	}

	/** Job 11: from the presenter menu, Options' Clear Cache makes MainView send CACHE_CLEAR and tell so; Done sends nothing. */
	@Test
	public void clearCacheSendsCacheClearFromMainView() throws Exception {
		host = TestHost.start(false);
		ConnectInfo.sharedInstance = new ConnectInfo(ConnectInfo.ConnectionType.IP, "127.0.0.1", Constants.PORT, null, null, false);
		MainView m = open(MainView.class, null);
		// File choice answered with "New"; the alarm screen is answered with no data.
		answer(m, FileSelectView.class, new Intent().putExtra("SELECTED_FILE_NAME", "New"));
		answer(m, PresentationAlarmView.class, null);
		// Done runs first, then Clear Cache; the count below proves only Clear Cache sent the
		// command.
		for (int button : new int[] { R.id.ButtonDone, R.id.ButtonClearCache }) {
			m.findViewById(R.id.ButtonMenu).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOptions).performClick();
			Intent options = started(m, OptionView.class);
			OptionView o = open(OptionView.class, options);
			o.findViewById(button).performClick();
			// Feeds Options' result back to MainView as the system would.
			shadowOf(m).receiveResult(options, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
		}
		assertNotNull(host.awaitCommand("CACHE_CLEAR", 10000));
		TestHost.idleUntil(() -> app.getString(R.string.main_view_cache_cleared).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(1, host.received().stream().filter(s -> s.startsWith("CACHE_CLEAR")).count());
	}

	/** Waits until MainView starts cls and hands it result (RESULT_OK). */
	private static void answer(MainView m, Class<?> cls, Intent result) throws InterruptedException {
		// Peeks so that started can still pop the same activity.
		TestHost.idleUntil(() -> shadowOf(m).peekNextStartedActivity() != null, 10000);
		shadowOf(m).receiveResult(started(m, cls), Activity.RESULT_OK, result);
	}

	/** Job 11: a touch moves the size slider, lifting saves FONT_SIZE; the colour choice is saved; the sample follows both, and a new screen shows them. */
	@Test
	public void fontSizeAndColourSavedAndSampleFollows() {
		FontView f = open(FontView.class, null);
		HorizontalSlider slider = f.findViewById(R.id.SliderFontSize);
		TextView sample = f.findViewById(R.id.TextViewSample);
		// Progress is the size minus the base, starting from a default of 16.
		assertEquals(16 - Constants.FONT_SIZE_BASE, slider.getProgress());
		// A touch a quarter of the way across lands on progress 25.
		float x = slider.getWidth() / 4f;
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		assertEquals(25, slider.getProgress());
		// Pressing alone does not save; the save happens only when the finger lifts.
		assertFalse(prefs.contains("FONT_SIZE"));
		slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
		assertEquals(25 + Constants.FONT_SIZE_BASE, prefs.getInt("FONT_SIZE", 0));
		// The sample is expected at 35sp in pixels, within half a pixel.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 35, app.getResources().getDisplayMetrics());
		assertEquals(px, sample.getTextSize(), 0.5f);

		((Spinner) f.findViewById(R.id.Spinner01)).setSelection(3);
		idle();
		assertEquals(3, prefs.getInt("FONT_COLOR", 0));
		assertEquals(app.getColor(R.color.color_red), sample.getCurrentTextColor());

		// A new screen must restore both size and colour from the saved settings.
		f = open(FontView.class, null);
		assertEquals(25, ((HorizontalSlider) f.findViewById(R.id.SliderFontSize)).getProgress());
		assertEquals(px, ((TextView) f.findViewById(R.id.TextViewSample)).getTextSize(), 0.5f);
		assertEquals(app.getColor(R.color.color_red), ((TextView) f.findViewById(R.id.TextViewSample)).getCurrentTextColor());
	}

	/** Job 11: a sound choice saves its index and plays that sound; None saves 0 and stays silent. */
	@Test
	public void clickSoundSavedAndPreviewedNoneSilent() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		// Each source reports media info of 100 ms, so the preview can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Raw resource descriptors become "raw@offset" sources, so the played sound can be matched
		// by its offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		ClickSoundView c = open(ClickSoundView.class, null);
		RadioGroup group = c.findViewById(R.id.ClickSoundRadioGroup);
		// Five choices, with index 1 selected by default.
		assertEquals(5, group.getChildCount());
		assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
		// None saves 0 and creates no player.
		group.getChildAt(0).performClick();
		assertEquals(0, prefs.getInt("CLICK_SOUND_IDX", -1));
		assertTrue(players.isEmpty());

		// Index 3 saves 3 and plays the click2 resource once.
		group.getChildAt(3).performClick();
		assertEquals(3, prefs.getInt("CLICK_SOUND_IDX", -1));
		assertEquals(1, players.size());
		ShadowMediaPlayer played = shadowOf(players.get(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
		try (AssetFileDescriptor click2 = app.getResources().openRawResourceFd(R.raw.click2)) {
			assertEquals(DataSource.toDataSource("raw@" + click2.getStartOffset()), played.getDataSource());
		}
		group = open(ClickSoundView.class, null).findViewById(R.id.ClickSoundRadioGroup);
		assertTrue(((RadioButton) group.getChildAt(3)).isChecked());
	}

	/** Job 20: each font colour row shows a 200x30 swatch of its position's colour, also a row recycled from another position. */
	@Test
	public void fontColourRowsShowTheirColours() {
		FontColorListAdapter adapter = new FontColorListAdapter(app);
		ViewGroup parent = new FrameLayout(app);
		assertEquals(Constants.FONT_COLORS.length, adapter.getCount());
		// A row from the last position is reused for every other position, so recycled views must
		// repaint.
		View recycled = adapter.getView(adapter.getCount() - 1, null, parent);
		for (int i = 0; i < adapter.getCount(); i++) {
			for (View row : new View[] { adapter.getView(i, null, parent), adapter.getView(i, recycled, parent) }) {
				// Exact width of 480 and unbounded height, so the swatch reports its own 200x30
				// size.
				row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				// The swatch is the first child of the row's first child.
				ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(0);
				assertEquals(200, image.getMeasuredWidth());
				assertEquals(30, image.getMeasuredHeight());
				assertEquals(app.getColor(Constants.FONT_COLORS[i]), ((ColorDrawable) image.getDrawable()).getColor());
			}
		}
	}
}
