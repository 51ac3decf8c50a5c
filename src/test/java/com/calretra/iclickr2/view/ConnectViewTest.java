/*
 * Tests the connection screen through its list: saved IP hosts, hosts found by network service
 * discovery, Bluetooth devices and a final QR-scan row. Each test opens a fresh ConnectView
 * through open(), which records the controller for tearDown. It then taps rows or answers dialogs
 * and checks which MainView start and which ConnectInfo.sharedInstance result. connected() also
 * needs the view to be finishing, so each further connection opens a new view. Dialogs shown with
 * showDialog go through PlatformDialogs, so they are created and prepared the way the platform
 * does.
 */
package com.calretra.iclickr2.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretra.iclickr2.MyApplication;
import com.calretra.iclickr2.R;
import com.calretra.iclickr2.data.ConnectInfo;
import com.calretra.iclickr2.data.ConnectInfo.ConnectionType;
import com.calretra.iclickr2.util.Constants;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Installs PlatformDialogs for every Activity in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectViewTest.PlatformDialogs.class)
public class ConnectViewTest {
	/** Managed dialogs as the platform shows them (created, then prepared on every show); Robolectric's prepares once, uncreated. */
	@Implements(Activity.class)
	public static class PlatformDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// direct = true calls Activity's own showDialog body rather than the shadowed one. The
			// framework's create-and-prepare path then runs without calling back into this method.
			return reflector(Direct.class, realActivity).showDialog(id, args);
		}

		@ForType(value = Activity.class, direct = true)
		interface Direct {
			boolean showDialog(int id, Bundle args);
		}
	}

	private Application app;
	private SharedPreferences prefs;
	private BluetoothAdapter bt;
	/**
	 * Every controller open() builds, so tearDown can end each activity's lifecycle.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The store where the view keeps saved hosts under HOST_IP.
		prefs = app.getSharedPreferences("MyPrefsFile", 0);
		bt = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts enabled. The Bluetooth test turns it off itself.
		shadowOf(bt).setEnabled(true);
		// Cleared so a connection made in an earlier test cannot satisfy connected().
		ConnectInfo.sharedInstance = null;
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> c : opened)
			c.pause().stop().destroy();
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		idle();
		return c.get();
	}

	private ConnectView open() {
		return open(ConnectView.class, null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(ConnectView v) {
		return v.findViewById(R.id.ListViewConnection);
	}

	/**
	 * Builds a fresh row from the adapter and reads one text view from it. This gives what the
	 * adapter would show, without laying out the list.
	 */
	private static String text(ListView lv, int i, int id) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	/** The row titles the list shows, joined by ";". */
	private static String rows(ConnectView v) {
		ListView lv = list(v);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			s.append(text(lv, i, R.id.tvDescription)).append(';');
		return s.toString();
	}

	private static void tap(ConnectView v, int i) {
		ListView lv = list(v);
		// Passes the position as the id as well.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	/** Answers the open IP dialog with ip and the given button. */
	private static void answer(String ip, int button) {
		// Works on the most recent AlertDialog. A null ip leaves the field's current text.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (ip != null)
			((EditText) d.findViewById(R.id.EditTextHostIp)).setText(ip);
		d.getButton(button).performClick();
		idle();
	}

	private static void add(ConnectView v, String ip) {
		v.findViewById(R.id.ButtonAdd).performClick();
		answer(ip, AlertDialog.BUTTON_POSITIVE);
	}

	/** MainView was started for the connection the view chose, and the view closed. */
	private static ConnectInfo connected(Activity v) {
		Intent next = shadowOf(v).getNextStartedActivity();
		assertEquals(MainView.class.getName(), next.getComponent().getClassName());
		assertTrue(v.isFinishing());
		// The connection the view chose is read from ConnectInfo.sharedInstance.
		return ConnectInfo.sharedInstance;
	}

	/** Job 2: Add, bad and empty IPs rejected, good IP saved and connected, no duplicate, reopen filled in, Delete. */
	@Test
	public void savedHostsAddConnectAndDelete() {
		ConnectView v = open();
		add(v, "");
		add(v, "127.0.0.256");
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.alarm_edit_host_ip_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getString("HOST_IP", ""));
		assertNull(shadowOf(v).getNextStartedActivity());

		add(v, "127.0.0.1");
		// A valid IP is saved and connects at once on Constants.PORT.
		assertEquals("127.0.0.1", prefs.getString("HOST_IP", ""));
		ConnectInfo ci = connected(v);
		assertEquals(ConnectionType.IP, ci.getType());
		assertEquals("127.0.0.1", ci.getHost());
		assertEquals(Constants.PORT, ci.getPort());

		add(v = open(), "127.0.0.2");
		assertEquals("127.0.0.2", connected(v).getHost());
		// Saved hosts are listed in the order they were saved, ahead of the scan row.
		assertEquals("127.0.0.1;127.0.0.2;Scan QR Code;", rows(v = open()));
		// Adding a host that is already saved still connects, but the stored list, joined by "|",
		// gains no second copy.
		add(v, "127.0.0.1");
		assertEquals("127.0.0.1", connected(v).getHost());
		assertEquals("127.0.0.1|127.0.0.2", prefs.getString("HOST_IP", ""));

		// Tapping a saved host reopens the IP dialog filled with it. Its neutral button deletes
		// the host without connecting.
		tap(v = open(), 1);
		assertEquals("127.0.0.2", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditTextHostIp)).getText().toString());
		answer(null, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("127.0.0.1", prefs.getString("HOST_IP", ""));
		assertEquals("127.0.0.1;Scan QR Code;", rows(v));
		assertNull(shadowOf(v).getNextStartedActivity());
	}

	/** Job 3: a closed connection screen stops its 3 s list refresh. */
	@Test
	public void closedViewStopsRefreshing() {
		ActivityController<ConnectView> c = Robolectric.buildActivity(ConnectView.class).setup();
		// The view is destroyed before a host is saved. After 3 s of looper time the list must
		// still show only the scan row, so its refresh has stopped.
		c.pause().stop().destroy();
		prefs.edit().putString("HOST_IP", "127.0.0.9").commit();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Scan QR Code;", rows(c.get()));
	}

	/** Job 3: the app binds the Bonjour service; two hosts found at once resolve apart; a resolved host is listed at the next 3 s refresh and connects; a lost one goes; a failed start does not crash. */
	@Test
	public void bonjourHostListedConnectsAndGoes() throws Exception {
		// Lets the app's service binding finish before the service reference is read.
		idle();
		assertNotNull(((MyApplication) app).mBonjourDiscoverService);
		NsdManager nsd = app.getSystemService(NsdManager.class);
		// The discovery listener registered for "_iclickr._tcp", used here to feed found and lost
		// events.
		NsdManager.DiscoveryListener browse = shadowOf(nsd).getDiscoveryListeners("_iclickr._tcp").get(0);
		ConnectView v = open();
		NsdServiceInfo found = service();
		browse.onServiceFound(found);
		NsdServiceInfo other = service();
		other.setServiceName("Lab");
		// Two services found before either resolves. Only Desk is resolved, so Lab must not take
		// its place.
		browse.onServiceFound(other);
		NsdServiceInfo resolved = service();
		resolved.setHost(InetAddress.getByName("127.0.0.1"));
		resolved.setPort(40123);
		shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(resolved);
		// A resolved host is not listed straight away, only at the next 3 s refresh.
		idle();
		assertEquals("Scan QR Code;", rows(v));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("Desk;Scan QR Code;", rows(v));

		tap(v, 0);
		ConnectInfo ci = connected(v);
		assertEquals(ConnectionType.Bonjour, ci.getType());
		assertEquals("127.0.0.1", ci.getHost());
		assertEquals(40123, ci.getPort());

		// A lost event carries a new object with the same name, so matching must go by content. A
		// new view no longer lists Desk.
		browse.onServiceLost(service());
		assertEquals("Scan QR Code;", rows(open()));
		nsd.stopServiceDiscovery(browse);
		// A discovery failure reported after stopping must not throw; the test only needs to end
		// cleanly.
		browse.onStartDiscoveryFailed("_iclickr._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
	}

	/** A service as the platform hands it to the listeners: a new object each time. */
	private static NsdServiceInfo service() {
		// Each call returns a new object named "Desk", as the platform hands out new objects.
		NsdServiceInfo s = new NsdServiceInfo();
		s.setServiceName("Desk");
		s.setServiceType("_iclickr._tcp.");
		return s;
	}

	/** Job 4: Bluetooth off asks to enable, then discovery; paired and found devices listed once; unpaired asks to pair first, Connect connects. */
	@Test
	public void bluetoothDevicesListedOnceAndUnpairedAsksFirst() {
		// With Bluetooth off the view asks for it to be enabled with request code 5, and it starts
		// discovery once that result is OK.
		shadowOf(bt).setEnabled(false);
		BluetoothDevice paired = device("00:11:22:33:44:01", "Desk PC");
		BluetoothDevice other = device("00:11:22:33:44:02", "Laptop");
		shadowOf(bt).setBondedDevices(Collections.singleton(paired));
		ConnectView v = open();
		Intent enable = shadowOf(v).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		assertEquals(5, shadowOf(v).getNextStartedActivityForResult().requestCode);
		// A device found before this view started discovery.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other)); // another app's discovery
		idle();
		shadowOf(bt).setEnabled(true);
		shadowOf(v).receiveResult(enable, Activity.RESULT_OK, null);
		assertTrue(bt.isDiscovering());

		// Laptop arrives twice more and the paired device once. Each appears once, the paired one
		// first, with its paired or unpaired detail.
		for (BluetoothDevice d : new BluetoothDevice[] { other, paired, other })
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		idle();
		assertEquals("Desk PC;Laptop;Scan QR Code;", rows(v));
		assertEquals("Bluetooth Connection (Paired)", text(list(v), 0, R.id.tvDetail));
		assertEquals("Bluetooth Connection (Unpaired)", text(list(v), 1, R.id.tvDetail));

		// An unpaired device asks before connecting. Its positive button connects to that device
		// and stops discovery.
		tap(v, 1);
		assertNull(shadowOf(v).getNextStartedActivity());
		AlertDialog pairFirst = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connecting to an unpaired Bluetooth device", shadowOf(pairFirst).getTitle().toString());
		pairFirst.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ConnectInfo ci = connected(v);
		assertEquals(ConnectionType.Bluetooth, ci.getType());
		assertEquals(other.getAddress(), ci.getBluetoothDevice().getAddress());
		assertFalse(bt.isDiscovering());
	}

	/** Job 4: a paired device without a name is listed beside a found one. */
	@Test
	public void namelessPairedDeviceListedBesideFoundOne() {
		// A paired device with no name, set up without setName, still takes a row. With Laptop and
		// the scan row that makes 3.
		shadowOf(bt).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance("00:11:22:33:44:03")));
		ConnectView v = open();
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:02", "Laptop")));
		idle();
		assertEquals(3, list(v).getCount());
	}

	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(name);
		return d;
	}

	/** Job 5: Scan starts the scanner; the subnet's IP connects; none on the subnet asks and Connect takes the first; no Wi-Fi tells so. */
	@Test
	public void qrScanPicksSubnetIpAsksOrTellsNoWifi() throws Exception {
		ConnectView v = open();
		// With no scanner installed, the scan row shows IntentIntegrator's dialog with its default
		// title and starts nothing.
		tap(v, 0);
		assertEquals(IntentIntegrator.DEFAULT_TITLE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(v).getNextStartedActivity());

		// Registers an activity answering the SCAN action with the default category, so the
		// integrator can resolve it.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, scan);
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);

		v = open();
		scanned(v, "127.0.1.5,127.0.0.1");
		assertEquals("127.0.0.1", connected(v).getHost());
		// A host name and a space after the comma do not stop the matching address from being
		// picked.
		scanned(v = open(), "desk.office.example.com, 127.0.0.1");
		assertEquals("127.0.0.1", connected(v).getHost());

		// When no scanned address matches, a dialog asks first. Its positive button connects to
		// the first address on Constants.PORT.
		scanned(v = open(), "127.0.1.5,127.0.2.6");
		assertNull(shadowOf(v).getNextStartedActivity());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not on the Same Subnet", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ConnectInfo ci = connected(v);
		assertEquals("127.0.1.5", ci.getHost());
		assertEquals(Constants.PORT, ci.getPort());

		// With Wi-Fi off, a scan result opens the "Not Connected to Wi-Fi" dialog and starts
		// nothing.
		wifi.setWifiEnabled(false);
		scanned(v = open(), "127.0.0.1");
		assertNull(shadowOf(v).getNextStartedActivity());
		assertEquals("Not Connected to Wi-Fi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Taps the Scan entry and returns the scanner's result for content. */
	private static void scanned(ConnectView v, String content) {
		// The scan entry is the last row. This checks the scan intent, its QR_CODE format and its
		// request code, then returns content as an OK result.
		tap(v, list(v).getAdapter().getCount() - 1);
		Intent scan = shadowOf(v).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
		assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(v).getNextStartedActivityForResult().requestCode);
		shadowOf(v).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", content).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
		idle();
	}

	/** Job 6: Help opens HelpView on the asset page; Done closes it. */
	@Test
	public void helpShowsAssetPageAndDoneCloses() throws Exception {
		ConnectView v = open();
		v.findViewById(R.id.ButtonHelp).performClick();
		Intent help = shadowOf(v).getNextStartedActivity();
		assertEquals(HelpView.class.getName(), help.getComponent().getClassName());
		HelpView h = open(HelpView.class, help);
		// Help loads the bundled Help.htm asset page. The asset must exist and be non-empty.
		assertEquals("file:///android_asset/Help.htm", shadowOf((WebView) h.findViewById(R.id.webview)).getLastLoadedUrl());
		try (InputStream page = app.getAssets().open("Help.htm")) {
			assertTrue(page.read() >= 0);
		}
		// Done finishes HelpView.
		h.findViewById(R.id.done_button).performClick();
		assertTrue(h.isFinishing());
	}
}
