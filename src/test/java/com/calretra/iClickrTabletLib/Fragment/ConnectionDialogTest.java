/*
 * Drives the tablet MainActivity on a portrait 800x1280 dp configuration through its connection
 * dialog and the dialogs it opens: saved IPs, help, Bluetooth devices, QR scans and recordings.
 * Each test starts HostStandIn, which points the app's port at it, then launches the activity and
 * sets Wi-Fi and Bluetooth state through Robolectric shadows. Every helper that acts on the UI
 * ends with idle(), which runs posted main-looper work and pending fragment transactions so the
 * next lookup sees the result. A connection counts as made once FileSelectDialogFragment is
 * present.
 */
package com.calretra.iClickrTabletLib.Fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.calretra.TestHost;
import com.calretra.iClickrTabletLib.MainActivity;
import com.calretra.iClickrTabletLib.R;
import com.calretra.iclickr2.data.ConnectInfo;
import com.calretra.iclickr2.data.DatabaseHandler;
import com.calretra.iclickr2.data.Recording;
import com.calretra.iclickr2.ui.ConnectMethodItemView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
public class ConnectionDialogTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private HostStandIn host;
	private ActivityController<MainActivity> ctl;
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		host = TestHost.start(false);
	}

	@After
	public void tearDown() throws Exception {
		// Stops the network thread before its server goes away.
		close();
		host.stop();
	}

	private void close() throws Exception {
		if (a != null && a.networkThread != null) {
			// Asks the network thread to stop and waits up to 10 s for it, so it cannot run on
			// into the next test.
			a.networkThread.shutdownRequested = true;
			a.networkThread.destory();
			a.networkThread.join(10000);
		}
		if (ctl != null)
			ctl.destroy();
		// Clearing both fields makes a second call do nothing, as when a test calls close itself
		// before tearDown runs.
		ctl = null;
		a = null;
	}

	private void launch() {
		// setup() takes the activity through create, start and resume and makes it visible.
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		a = ctl.get();
		idle();
	}

	/** The system rebuilds the activity and its fragments, as on a configuration change. */
	private void recreate() {
		// The fields must be read again because recreation yields a new activity instance.
		ctl.recreate();
		a = ctl.get();
		idle();
	}

	/**
	 * Needs a launched activity. wifiConnected sets the Wi-Fi NetworkInfo, while a null localIp
	 * turns Wi-Fi off and leaves the WifiInfo without an address.
	 */
	private void net(boolean wifiConnected, String localIp) throws Exception {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(wifiConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, wifiConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(localIp != null);
		WifiInfo wi = ShadowWifiInfo.newInstance();
		if (localIp != null)
			shadowOf(wi).setInetAddress(InetAddress.getByName(localIp));
		shadowOf(wm).setConnectionInfo(wi);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Commits posted by the app run here, so the fragments they add can be found right after.
		a.getFragmentManager().executePendingTransactions();
	}

	/**
	 * Returns the first added fragment of the class, or null; the tests use null to mean that a
	 * dialog has closed.
	 */
	private <T extends Fragment> T frag(Class<T> c) {
		idle();
		for (Fragment f : a.getFragmentManager().getFragments())
			if (c.isInstance(f) && f.isAdded())
				return c.cast(f);
		return null;
	}

	private View view(Class<? extends DialogFragment> c, int id) {
		// Looks inside the dialog's window, not the activity's layout.
		return frag(c).getDialog().findViewById(id);
	}

	private void click(Class<? extends DialogFragment> c, int id) {
		view(c, id).performClick();
		idle();
	}

	private ListView conn() {
		return (ListView) view(ConnectionDialogFragment.class, R.id.ListViewConnection);
	}

	/**
	 * Builds one entry per row from its type, its host and a paired mark, joined by commas, for
	 * example "Bluetooth Desk paired,Bluetooth Laptop".
	 */
	private String rows() {
		ListView lv = conn();
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			ConnectInfo ci = (ConnectInfo) lv.getAdapter().getItem(i);
			r.add(ci.getType() + " " + ci.getHost() + (ci.getPaired() ? " paired" : ""));
		}
		return String.join(",", r);
	}

	private void tap(ListView lv, int i) {
		// A fresh row view from getView serves as the clicked child, and the row's id is passed as
		// its position.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	private AlertDialog alert(Class<? extends DialogFragment> c) {
		return (AlertDialog) frag(c).getDialog();
	}

	private void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	private void add(String ip) {
		click(ConnectionDialogFragment.class, R.id.ButtonAdd);
		AlertDialog d = alert(AddIpDialogFragment.class);
		((EditText) d.findViewById(R.id.EditTextHostIp)).setText(ip);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	private String hostIps() {
		// The saved IPs are stored as one string joined by vertical bars.
		return a.mSettings.getString("HOST_IP", "");
	}

	private void awaitConnected() throws Exception {
		// Waits up to 10 s for the file dialog, then checks the shared host and that the
		// connection dialog has closed.
		TestHost.idleUntil(() -> frag(FileSelectDialogFragment.class) != null, 10000);
		assertEquals("127.0.0.1", ConnectInfo.sharedInstance.getHost());
		assertNull(frag(ConnectionDialogFragment.class));
	}

	/** Job 13: saved IPs are edited, deleted, checked and saved; the added one connects to the host. */
	@Test
	public void savedIpsAddEditDeleteAndConnect() throws Exception {
		// Saved before launch so the dialog lists these IPs when it opens.
		app.getSharedPreferences("MyPrefsFile", 0).edit().putString("HOST_IP", "10.0.0.1|10.0.0.2").commit();
		launch();
		net(false, null);
		// startsWith is used because other rows follow the saved IPs.
		assertTrue(rows(), rows().startsWith("IP 10.0.0.1,IP 10.0.0.2,"));

		tap(conn(), 1);
		AlertDialog d = alert(AddIpDialogFragment.class);
		assertEquals("10.0.0.2", ((EditText) d.findViewById(R.id.EditTextHostIp)).getText().toString());
		// The neutral button deletes the tapped IP from both the list and the saved string.
		press(d, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("10.0.0.1", hostIps());
		assertTrue(rows().startsWith("IP 10.0.0.1,") && !rows().contains("10.0.0.2"));

		// An octet of 300 is rejected with a toast and is not saved.
		add("10.0.0.300");
		assertEquals(a.getString(R.string.alarm_edit_host_ip_error), ShadowToast.getTextOfLatestToast());
		assertEquals("10.0.0.1", hostIps());
		// A valid IP is saved even without Wi-Fi, but only a toast follows and no network thread
		// starts.
		add("127.0.0.1");
		assertEquals(a.getString(R.string.alarm_wifi_error), ShadowToast.getTextOfLatestToast());
		assertEquals("10.0.0.1|127.0.0.1", hostIps());
		assertNull(a.networkThread);

		net(true, "10.0.0.5");
		tap(conn(), 1);
		press(alert(AddIpDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
		awaitConnected();
		assertEquals("10.0.0.1|127.0.0.1", hostIps());
	}

	/** Job 13: after a recreation the Add IP dialog still connects, and the file list still shows the host's files. */
	@Test
	public void addIpAndFileListSurviveRecreation() throws Exception {
		launch();
		click(ConnectionDialogFragment.class, R.id.ButtonAdd);
		// The Add IP dialog stays open across the recreation; net runs after it because net reads
		// the new activity.
		recreate();
		net(true, "10.0.0.5");
		AlertDialog d = alert(AddIpDialogFragment.class);
		((EditText) d.findViewById(R.id.EditTextHostIp)).setText("127.0.0.1");
		press(d, DialogInterface.BUTTON_POSITIVE);
		awaitConnected();
		int files = ((ListView) view(FileSelectDialogFragment.class, R.id.ListViewFilePath)).getCount();
		recreate();
		// The file list keeps its row count across a recreation.
		assertEquals(files, ((ListView) view(FileSelectDialogFragment.class, R.id.ListViewFilePath)).getCount());
	}

	/** Job 13: once the connection dialog is closed, its list is no longer rebuilt every 3 s. */
	@Test
	public void closedConnectionDialogStopsRefreshing() {
		launch();
		ListView lv = conn();
		frag(ConnectionDialogFragment.class).getDialog().cancel();
		idle();
		// Holding the old list view's adapter lets the test see whether anything replaced it after
		// the dialog closed.
		Object shown = lv.getAdapter();
		// Four seconds is longer than one 3 s refresh period.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertSame(shown, lv.getAdapter());
	}

	private String helpUrl() {
		return shadowOf((WebView) view(HelpDialogFragment.class, R.id.webview)).getLastLoadedUrl();
	}

	/** Job 13 (help): Help shows Help.htm in the dialog's WebView; Done closes it. */
	@Test
	public void helpShowsPageAndDoneCloses() throws Exception {
		launch();
		click(ConnectionDialogFragment.class, R.id.ButtonHelp);
		// Help loads the bundled Help.htm asset, and loads it again after a recreation.
		assertEquals("file:///android_asset/Help.htm", helpUrl());
		recreate();
		assertEquals("file:///android_asset/Help.htm", helpUrl());
		click(HelpDialogFragment.class, R.id.done_button);
		assertNull(frag(HelpDialogFragment.class));
		assertNotNull(frag(ConnectionDialogFragment.class));
	}

	/** Job 13 (Bluetooth): paired and found devices are listed once each; an unpaired one asks to pair first, How-To opens help. */
	@Test
	public void bluetoothDevicesAndPairFirstDialog() throws Exception {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = ba.getRemoteDevice("00:11:22:33:44:55"), found = ba.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(paired).setName("Desk");
		shadowOf(found).setName("Laptop");
		shadowOf(ba).setBondedDevices(Collections.singleton(paired));
		shadowOf(ba).setEnabled(true);
		launch();
		// The found device is announced twice and the paired one once; each must still get only
		// one row.
		for (BluetoothDevice dev : new BluetoothDevice[] { found, found, paired })
			a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
		idle();
		// Here the paired device comes first with its mark, the found one next, and the QR row
		// last.
		assertEquals("Bluetooth Desk paired,Bluetooth Laptop,QrCode Unknown Device", rows());
		// Row 1 is the unpaired Laptop, which opens the pair-first dialog; its neutral button
		// closes that dialog and shows help.
		tap(conn(), 1);
		press(alert(BluetoothDialogFragment.class), DialogInterface.BUTTON_NEUTRAL);
		assertNull(frag(BluetoothDialogFragment.class));
		assertEquals("file:///android_asset/Help.htm", helpUrl());

		// the pair-first dialog still answers after a recreation
		click(HelpDialogFragment.class, R.id.done_button);
		tap(conn(), 1);
		recreate();
		press(alert(BluetoothDialogFragment.class), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("file:///android_asset/Help.htm", helpUrl());
	}

	/** Job 13: Bluetooth off at start and turned on later; a device found then is listed. */
	@Test
	public void bluetoothTurnedOnLaterListsFoundDevice() {
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice found = ba.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(found).setName("Laptop");
		launch();
		// Bluetooth is turned on only after the activity has started.
		shadowOf(ba).setEnabled(true);
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		idle();
		assertEquals("Bluetooth Laptop,QrCode Unknown Device", rows());
	}

	private void scan(String content) {
		ListView lv = conn();
		// The last row is the QR entry. Tapping it must start a ZXing SCAN for a result, which is
		// then answered with the given content.
		tap(lv, lv.getAdapter().getCount() - 1);
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", req.getAction());
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
		idle();
	}

	/** Job 13 (QR): no Wi-Fi tells so; no subnet match asks and Connect uses the first IP; a subnet match connects at once. */
	@Test
	public void qrScanPicksSubnetIpOrAsks() throws Exception {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "Scan";
		// Registers an activity for the SCAN intent so that the intent resolves on this device.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), ri);
		launch();
		net(false, null);
		scan("127.0.0.1");
		// Without Wi-Fi the scan only shows an alert and starts no network thread.
		assertEquals("Not Connected to Wi-Fi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(a.networkThread);

		net(true, "10.0.0.5");
		// A host name gives no subnet match, so the user is asked; the negative button dismisses
		// the question.
		scan("desk.office.example.com");
		assertEquals("Not on the Same Subnet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		scan("127.0.0.1,10.1.0.1");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not on the Same Subnet", shadowOf(d).getTitle());
		press(d, DialogInterface.BUTTON_POSITIVE);
		awaitConnected();

		close();
		launch();
		net(true, "127.0.0.7");
		scan("127.0.0.1,127.0.9.9");
		awaitConnected();
	}

	/** Job 13 (recordings): the list shows the database rows, Play plays one, Delete removes one, Delete All empties it. */
	@Test
	public void recordingsListPlayDeleteAndDeleteAll() throws Exception {
		DatabaseHandler db = new DatabaseHandler(app);
		List<String> paths = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			File f = new File(app.getFilesDir(), i + ".3gp");
			f.createNewFile();
			paths.add(f.getPath());
			// Each file gets 1000 ms of media info so the player can prepare it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
			Recording r = new Recording();
			r.setPptName("Demo");
			r.setReocrdingPath(f.getPath());
			r.setTimeStamp(i);
			db.addRecording(r);
		}
		List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer as it is created, in order, so each one can be checked through
		// its shadow.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		launch();
		click(ConnectionDialogFragment.class, R.id.ButtonRecordings);
		ListView lv = (ListView) view(RecordingListDialogFragment.class, R.id.ListViewRecordings);
		assertEquals(3, lv.getAdapter().getCount());

		tap(lv, 1);
		recreate(); // the Play dialog survives a recreation
		// lv is fetched again because the recreated dialog builds new views.
		lv = (ListView) view(RecordingListDialogFragment.class, R.id.ListViewRecordings);
		AlertDialog d = alert(RecordingPlayDialogFragment.class);
		// Row 1 holds paths[1], so the list rows follow the order in which the recordings were
		// added.
		assertEquals(paths.get(1), shadowOf(d).getMessage().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		ShadowMediaPlayer player = shadowOf(players.get(0));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(paths.get(1)), player.getDataSource());

		// playing another recording releases the first player
		tap(lv, 0);
		press(alert(RecordingPlayDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
		// END shows that the first player was released when the second play began.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		player = shadowOf(players.get(1));
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		tap(lv, 2);
		// The neutral button deletes recording 2: its row, its database entry and its file go, and
		// the playing player is left running.
		press(alert(RecordingPlayDialogFragment.class), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(2, db.getAllRecordings().size());
		assertEquals(2, lv.getAdapter().getCount());
		assertFalse(new File(paths.get(2)).exists());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		click(RecordingListDialogFragment.class, R.id.ButtonDeleteAll);
		press(alert(RecordingDeleteAllDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, db.getAllRecordings().size());
		assertEquals(0, lv.getAdapter().getCount());
		// Delete All also releases the player that was playing.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}
}
