/*
 * Stand-in for the Dropbox Android SDK's DropboxAPI (API v1), which no registry here serves: a
 * small working replacement over the local folder of its session, with only the calls DropboxUtil
 * makes. Paths are "/"-rooted below that folder; failures throw DropboxException as the service
 * would (missing path, existing target, a listing over fileLimit).
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public static class Account {
		public final String displayName;

		Account(String displayName) {
			this.displayName = displayName;
		}
	}

	public static class Entry {
		public boolean isDir;
		/** "/"-rooted path, "/" for the root. */
		public String path;
		/** The folder's children when listed, else null. */
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public Account accountInfo() throws DropboxException {
		return new Account(session.getRoot().getName());
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File file = existing(path);
		Entry entry = entry(path);
		if (list && entry.isDir) {
			File[] children = file.listFiles();
			Arrays.sort(children);
			if (children.length > fileLimit) throw new DropboxException("406 Not Acceptable: more than " + fileLimit + " entries in " + entry.path);
			entry.contents = new ArrayList<Entry>();
			for (File child : children) entry.contents.add(entry(entry.path + "/" + child.getName()));
		}
		return entry;
	}

	public Entry createFolder(String path) throws DropboxException {
		File file = file(path);
		if (file.exists()) throw new DropboxException("403 Forbidden: a file or folder already exists at " + normalize(path));
		if (!file.mkdirs()) throw new DropboxException("500: cannot create " + normalize(path));
		return entry(path);
	}

	public Entry move(String fromPath, String toPath) throws DropboxException {
		File from = existing(fromPath);
		File to = file(toPath);
		if (to.exists()) throw new DropboxException("403 Forbidden: a file or folder already exists at " + normalize(toPath));
		if (to.getAbsolutePath().startsWith(from.getAbsolutePath() + File.separator)) throw new DropboxException("403 Forbidden: cannot move a folder into itself");
		to.getParentFile().mkdirs();
		if (!from.renameTo(to)) throw new DropboxException("500: cannot move " + normalize(fromPath));
		return entry(toPath);
	}

	public void delete(String path) throws DropboxException {
		File file = existing(path);
		if (file.equals(session.getRoot())) throw new DropboxException("403 Forbidden: cannot delete the root");
		try {
			deleteTree(file);
		} catch (IOException e) {
			throw new DropboxException("500: " + e.getMessage());
		}
	}

	private static void deleteTree(File file) throws IOException {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		Files.delete(file.toPath());
	}

	private static String normalize(String path) {
		String p = ("/" + path).replaceAll("/+", "/");
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	private File file(String path) throws DropboxException {
		String p = normalize(path);
		if (("/" + p + "/").contains("/../")) throw new DropboxException("400 Bad Request: invalid path " + p);
		return p.equals("/") ? session.getRoot() : new File(session.getRoot(), p.substring(1));
	}

	private File existing(String path) throws DropboxException {
		File file = file(path);
		if (!file.exists()) throw new DropboxException("404 Not Found: " + normalize(path));
		return file;
	}

	private Entry entry(String path) throws DropboxException {
		Entry entry = new Entry();
		entry.path = normalize(path);
		entry.isDir = file(path).isDirectory();
		return entry;
	}
}
