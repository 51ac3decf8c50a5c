/*
 * Exercises the Dropbox, Google Drive and OneDrive folder helpers and LogQueue under Robolectric.
 * The Dropbox and OneDrive clients are built over a temporary folder whose files show up in the
 * account root, while Drive goes over HTTP to a DriveStandIn server that its own test starts. Each
 * storage test takes folders through create, lookup, listing, move or delete, and checks that
 * repeating an operation reports failure.
 */
package com.calretra.CalretraLib;

import static org.junit.Assert.*;

import com.calretra.CalretraLib.network.DropboxUtil;
import com.calretra.CalretraLib.network.GoogleDriveUtil;
import com.calretra.CalretraLib.network.GoogleDriveUtil.GoogleDriveResult;
import com.calretra.CalretraLib.network.OneDriveUtil;
import com.calretra.CalretraLib.utils.LogQueue;
import com.calretra.CalretraLib.utils.LogQueueItem.LogQueueItemType;
import com.calretra.stubs.DriveStandIn;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.microsoft.live.LiveConnectClient;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	/**
	 * A fresh folder for each test; its root acts as the account root, so tmp.newFile puts a file
	 * there.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private DriveStandIn server;

	@After
	public void stopServer() {
		// Only the Drive test starts a server; in the other tests it stays null.
		if (server != null) server.stop();
	}

	/** Job 15: Dropbox folder helpers, with failures logged to the LogQueue. */
	@Test
	public void dropboxFolderHelpers() throws Exception {
		DropboxAPI<AndroidAuthSession> api = new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(tmp.getRoot()));
		LogQueue log = new LogQueue("test");
		assertEquals(tmp.getRoot().getName(), DropboxUtil.getAccountInfo(api).displayName);
		// Creating the same folder a second time returns false and leaves a 403 DropboxException
		// line in the log.
		assertTrue(DropboxUtil.createSubFolder(api, "", "Slides", log));
		assertFalse(DropboxUtil.createSubFolder(api, "", "Slides", log));
		assertTrue(log.getMessageAsText().contains("ERROR DropboxUtil createSubFolder DropboxException: 403"));
		assertTrue(DropboxUtil.fileExistsInFolder(api, "", "Slides", log));
		tmp.newFile("a.txt");
		List<DropboxAPI.Entry> list = DropboxUtil.getFilesForFolderID(api, "", log);
		// The root now holds the Slides folder and a.txt, with the file second.
		assertEquals(2, list.size());
		assertEquals("a.txt", list.get(1).fileName());
		assertTrue(DropboxUtil.moveFileToFolder(api, "/a.txt", "/Slides/a.txt", log));
		// The source was already moved, so this second move fails.
		assertFalse(DropboxUtil.moveFileToFolder(api, "/a.txt", "/Slides/b.txt", log));
		assertTrue(DropboxUtil.fileExistsInFolder(api, "/Slides", "a.txt", log));
		assertTrue(DropboxUtil.deleteFile(api, "/Slides/a.txt", log));
		assertFalse(DropboxUtil.deleteFile(api, "/Slides/a.txt", log));
		assertFalse(DropboxUtil.fileExistsInFolder(api, "/Slides", "a.txt", log));
		assertTrue(DropboxUtil.getFilesForFolderID(api, "/Slides", log).isEmpty());
		// An empty folder lists as an empty list, and a folder that does not exist lists as null.
		assertNull(DropboxUtil.getFilesForFolderID(api, "/Missing", log));
	}

	/** Job 16: Drive v2 helpers against the stand-in service; a quote in a title is escaped. */
	@Test
	public void googleDriveFolderHelpers() throws Exception {
		server = new DriveStandIn();
		server.start();
		// A null request initializer adds nothing to requests, and the root URL sends them to the
		// local server.
		Drive drive = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
				.setRootUrl(server.rootUrl()).setApplicationName("test").build();
		GoogleDriveResult about = GoogleDriveUtil.getAccountInfo(drive);
		assertTrue(about.mSuccess);
		assertEquals("root", ((About) about.mObj).getRootFolderId());
		// The title holds both a quote and a backslash, and the lookup below must still match it
		// exactly.
		String folder = (String) GoogleDriveUtil.createSubFolder(null, "Bob's \\slides", drive).mObj;
		assertEquals(folder, GoogleDriveUtil.getChildID("root", "Bob's \\slides", true, drive).mObj);
		// Creates 101 child folders; the lookup must still find the last one, n100, and the
		// listing must return every id in creation order.
		String[] ids = new String[101];
		for (int i = 0; i < ids.length; i++) ids[i] = (String) GoogleDriveUtil.createSubFolder(folder, "n" + i, drive).mObj;
		assertEquals(ids[100], GoogleDriveUtil.getChildID(folder, "n100", false, drive).mObj);
		// A name that is not under the parent counts as a success with a null id, unlike a lookup
		// under a deleted parent, which fails.
		GoogleDriveResult missing = GoogleDriveUtil.getChildID("root", "n1", true, drive);
		assertTrue(missing.mSuccess);
		assertNull(missing.mObj);
		assertEquals(java.util.Arrays.asList(ids), GoogleDriveUtil.getFilesForFolderID(folder, drive).mObj);
		assertEquals("n5", ((File) GoogleDriveUtil.getFileMeta(ids[5], drive).mObj).getTitle());
		// Deleting the parent also removes its children, as the failed metadata read of n5 shows.
		assertTrue(GoogleDriveUtil.deleteFile(folder, drive).mSuccess);
		assertFalse(GoogleDriveUtil.getFileMeta(ids[5], drive).mSuccess);
		assertFalse(GoogleDriveUtil.deleteFile(folder, drive).mSuccess);
		assertFalse(GoogleDriveUtil.getChildID(folder, "n1", true, drive).mSuccess);
		assertFalse(GoogleDriveUtil.getFilesForFolderID(folder, drive).mSuccess);
	}

	/** Job 17: OneDrive helpers over the Live client; names match case-insensitively, files never as folders. */
	@Test
	public void oneDriveFolderHelpers() throws Exception {
		LiveConnectClient client = new LiveConnectClient(tmp.getRoot());
		OneDriveUtil.OneDriveResult quota = OneDriveUtil.getQuotaInfo(client);
		assertTrue(quota.mSuccess);
		OneDriveUtil.QuotaInfo info = (OneDriveUtil.QuotaInfo) quota.mObj;
		assertTrue(info.mQuota > 0 && info.mAvailable <= info.mQuota);
		assertTrue(OneDriveUtil.createSubFolder(null, "Slides", null, client).mSuccess);
		assertFalse(OneDriveUtil.createSubFolder(null, "Slides", null, client).mSuccess);
		// The lower-case name finds the folder that was created as Slides.
		String slides = (String) OneDriveUtil.getFolderIDForFolderName(null, "slides", client).mObj;
		assertTrue(OneDriveUtil.createSubFolder(slides, "Old", "old slides", client).mSuccess);
		assertNotNull(OneDriveUtil.getFolderIDForFolderName(slides, "Old", client).mObj);
		tmp.newFile("a.txt");
		// A plain file is never returned as a folder: the result itself is null, not a result
		// marked as failed.
		assertNull(OneDriveUtil.getFolderIDForFolderName(null, "a.txt", client));
		// A bad parent path gives a result with mSuccess false rather than null.
		assertFalse(OneDriveUtil.getFolderIDForFolderName(slides + "/Missing", "Old", client).mSuccess);
		JSONArray root = OneDriveUtil.getFilesForFolderID(null, client);
		// The root holds Slides and a.txt, with the file at index 1.
		assertEquals(2, root.length());
		String file = root.getJSONObject(1).getString("id");
		assertTrue(OneDriveUtil.moveFileToFolder(file, slides, client));
		// Moving the same id a second time fails.
		assertFalse(OneDriveUtil.moveFileToFolder(file, slides, client));
		JSONArray inSlides = OneDriveUtil.getFilesForFolderID(slides, client);
		// Index 0 is the Old folder made above.
		assertEquals("a.txt", inSlides.getJSONObject(1).getString("name"));
		String moved = inSlides.getJSONObject(1).getString("id");
		assertTrue(OneDriveUtil.deleteFile(moved, client));
		assertFalse(OneDriveUtil.deleteFile(moved, client));
		// Only Old is left.
		assertEquals(1, OneDriveUtil.getFilesForFolderID(slides, client).length());
		assertNull(OneDriveUtil.getFilesForFolderID(slides + "/Missing", client));
	}

	/** Job 18: entries come back in order as text; the size bound (512) drops the oldest; clear empties. */
	@Test
	public void logQueueOrderBoundAndClear() {
		LogQueue log = new LogQueue("test");
		log.enqueue("first", LogQueueItemType.LOGQUEUE_INFO);
		log.enqueue("second", LogQueueItemType.LOGQUEUE_ERROR);
		String[] lines = log.getMessageAsText().split("\n");
		assertEquals(2, lines.length);
		// Each line ends with the id of the thread that enqueued it, the type name and the
		// message.
		assertTrue(lines[0].endsWith("thread " + Thread.currentThread().getId() + ": INFO first"));
		assertTrue(lines[1].endsWith(": ERROR second"));
		// Two entries plus 600 make 602. Keeping 512 drops the oldest 90, which are first, second
		// and m0 to m87, so m88 heads the queue.
		for (int i = 0; i < 600; i++) log.enqueue("m" + i, LogQueueItemType.LOGQUEUE_INFO);
		assertEquals(512, log.getMessageQueue().size());
		assertEquals("m88", log.getMessageQueue().peek().mMessage);
		log.clearQueue();
		assertEquals("", log.getMessageAsText());
	}
}
