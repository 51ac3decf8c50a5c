package com.calretra.iclickr2.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.iclickr2.R;
import com.calretra.iclickr2.data.DatabaseHandler;
import com.calretra.iclickr2.data.Recording;
import com.calretra.iclickr2.data.SlideInfo;
import com.calretra.iclickr2.util.AudioRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	private ActivityController<RecordingListView> controller;

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(ListView lv, int i) {
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Job 12: recordings go to external storage and the database, are listed, named in the menu of the tapped one, played, deleted with their files, and all deleted. */
	@Test
	public void recordListPlayDeleteAndDeleteAll() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertFalse(AudioRecorder.CanRecord());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(AudioRecorder.CanRecord());
		AudioRecorder recorder = new AudioRecorder();
		for (String name : new String[] { "Demo", "Long" }) {
			recorder.StartRecording(new SlideInfo(3, 1, name));
			assertTrue(recorder.mIsRecording);
			Thread.sleep(5);
			recorder.StopRecording(app);
			assertFalse(recorder.mIsRecording);
		}

		controller = Robolectric.buildActivity(RecordingListView.class).setup();
		ListView lv = controller.get().findViewById(R.id.ListViewRecordings);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Demo", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tvDescription)).getText().toString());
		File[] files = new File[2];
		for (int i = 0; i < 2; i++) {
			files[i] = new File(((Recording) lv.getAdapter().getItem(i)).getReocrdingPath());
			assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), files[i].getParentFile());
			assertTrue(files[i].getName().matches((i == 0 ? "Demo" : "Long") + "\\.\\d{14}\\.mp4"));
			Files.write(files[i].toPath(), new byte[] { 1, 2, 3 }); // the recorder's output
		}

		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		tap(lv, 0);
		ShadowDialog.getLatestDialog().dismiss();
		tap(lv, 1);
		assertEquals(files[1].getPath(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextViewTextTitle1)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonPlayRecording).performClick();
		ShadowMediaPlayer played = shadowOf(players.get(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
		assertEquals(DataSource.toDataSource(files[1].getPath()), played.getDataSource());

		tap(lv, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonDeleteRecording).performClick();
		confirm();
		assertEquals(ShadowMediaPlayer.State.END, played.getState());
		assertFalse(files[1].exists());
		assertTrue(files[0].exists());
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Demo", ((Recording) lv.getAdapter().getItem(0)).getPptName());

		controller.get().findViewById(R.id.ButtonDeleteAll).performClick();
		confirm();
		assertEquals(0, lv.getAdapter().getCount());
		assertFalse(files[0].exists());
		assertTrue(new DatabaseHandler(app).getAllRecordings().isEmpty());
	}

	/** Job 12: playing another recording releases the first player; deleting the playing one after the list reloaded stops it. */
	@Test
	public void replayReleasesAndDeletingPlayingOneStops() {
		DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 2; i++) {
			Recording r = new Recording();
			r.setPptName("R" + i);
			r.setReocrdingPath("/sdcard/R" + i + ".mp4");
			r.setTimeStamp(i + 1);
			db.addRecording(r);
		}
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(RecordingListView.class).setup();
		ListView lv = controller.get().findViewById(R.id.ListViewRecordings);
		menu(lv, 0, R.id.ButtonPlayRecording);
		menu(lv, 1, R.id.ButtonPlayRecording);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		menu(lv, 0, R.id.ButtonDeleteRecording);
		confirm();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
		menu(lv, 0, R.id.ButtonDeleteRecording);
		confirm();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}

	private static void menu(ListView lv, int i, int button) {
		tap(lv, i);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}
}
