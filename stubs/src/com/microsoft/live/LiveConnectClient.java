/*
 * Stand-in for the Live SDK's LiveConnectClient (OneDrive, then SkyDrive), which no registry here
 * serves: a small working replacement over a local folder, answering as JSON the paths OneDriveUtil
 * asks for. "/me/skydrive" is the root; ids are "folder.root" for the root, else "folder.root/" or
 * "file.root/" + the path below it (e.g. "folder.root/Apps/Notes"). Replies: quota
 * {"quota","available"}; a listing {"data": [item...]} (filter=folders,albums keeps folders);
 * an item {"id","name","type": "folder"|"file","parent_id","size"}; a failed get or post throws
 * LiveOperationException, a failed move or delete answers {"error": {"code","message"}}.
 */
package com.microsoft.live;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class LiveConnectClient {
	private final File root;

	/**
	 * Unlike the Live SDK, which builds a client from a LiveConnectSession and calls the service
	 * over HTTP, this one reads and writes only the local folder root.
	 */
	public LiveConnectClient(File root) {
		this.root = root;
	}

	public LiveOperation get(String path) throws LiveOperationException {
		try {
			String p = path.startsWith("/") ? path.substring(1) : path;
			if (p.equals("me/skydrive/quota")) {
				return new LiveOperation(new JSONObject().put("quota", (double) root.getTotalSpace()).put("available", (double) root.getUsableSpace()));
			}
			int files = p.lastIndexOf("/files");
			String rest = files < 0 ? "" : p.substring(files + "/files".length());
			if (files < 0 || !(rest.isEmpty() || rest.startsWith("?"))) {
				File file = resolve(p);
				if (file == null) throw new LiveOperationException("resource_not_found: " + path);
				return new LiveOperation(item(file));
			}
			File folder = resolve(p.substring(0, files));
			if (folder == null || !folder.isDirectory()) throw new LiveOperationException("resource_not_found: " + path);
			List<String> filter = rest.startsWith("?filter=") ? Arrays.asList(rest.substring("?filter=".length()).split(",")) : null;
			JSONArray data = new JSONArray();
			File[] children = folder.listFiles();
			Arrays.sort(children);
			for (File child : children) {
				if (filter == null || filter.contains(child.isDirectory() ? "folders" : "files")) data.put(item(child));
			}
			return new LiveOperation(new JSONObject().put("data", data));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}

	/** Creates the folder named by body's "name" in the folder at path; "description" is echoed back only. */
	public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
		File parent = resolve(path);
		String name = body.optString("name", "");
		if (parent == null || !parent.isDirectory()) throw new LiveOperationException("resource_not_found: " + path);
		if (name.isEmpty() || name.contains("/") || name.equals("..")) throw new LiveOperationException("request_body_invalid: name");
		File folder = new File(parent, name);
		if (folder.exists()) throw new LiveOperationException("resource_already_exists: " + name);
		if (!folder.mkdir()) throw new LiveOperationException("server_internal_error: cannot create " + name);
		try {
			// The description is echoed back but never stored, unlike OneDrive, which keeps it on
			// the new folder.
			return new LiveOperation(item(folder).put("description", body.optString("description", "")));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}

	/** Moves the item with id path into the folder with id destination; replies with the moved item. */
	public LiveOperation move(String path, String destination) throws LiveOperationException {
		File from = resolve(path);
		File folder = resolve(destination);
		try {
			if (from == null || from.equals(root) || folder == null || !folder.isDirectory()) return error("resource_not_found", "no item " + path + " or folder " + destination);
			File to = new File(folder, from.getName());
			if (to.exists()) return error("resource_already_exists", to.getName() + " exists in " + destination);
			if ((folder.getAbsolutePath() + File.separator).startsWith(from.getAbsolutePath() + File.separator)) return error("request_parameter_invalid", "cannot move a folder into itself");
			if (!from.renameTo(to)) return error("server_internal_error", "cannot move " + path);
			return new LiveOperation(item(to));
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}

	/** Deletes the item with id path, a folder with all it holds; replies {}. */
	public LiveOperation delete(String path) throws LiveOperationException {
		File file = resolve(path);
		try {
			if (file == null || file.equals(root)) return error("resource_not_found", "no item " + path);
			if (!deleteTree(file)) return error("server_internal_error", "cannot delete " + path);
			return new LiveOperation(new JSONObject());
		} catch (JSONException e) {
			throw new LiveOperationException(e.getMessage());
		}
	}

	private static boolean deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		return file.delete();
	}

	private static LiveOperation error(String code, String message) throws JSONException {
		return new LiveOperation(new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
	}

	/** The existing file an id (or the root alias) names, else null. */
	private File resolve(String id) {
		String p = id.startsWith("/") ? id.substring(1) : id;
		if (p.equals("me/skydrive") || p.equals("me/skydrive/")) return root;
		boolean isFolder = p.startsWith("folder.root");
		String rel = p.substring(p.indexOf('.') + 1);
		if (!(isFolder || p.startsWith("file.root")) || !(rel.equals("root") || rel.startsWith("root/")) || ("/" + rel + "/").contains("/../")) return null;
		File file = rel.equals("root") ? root : new File(root, rel.substring("root/".length()));
		return file.exists() && file.isDirectory() == isFolder ? file : null;
	}

	private String id(File file) {
		String rel = root.toURI().relativize(file.toURI()).getPath();
		if (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
		return (file.isDirectory() ? "folder." : "file.") + (rel.isEmpty() ? "root" : "root/" + rel);
	}

	private JSONObject item(File file) throws JSONException {
		JSONObject item = new JSONObject().put("id", id(file)).put("name", file.equals(root) ? "SkyDrive" : file.getName())
				.put("type", file.isDirectory() ? "folder" : "file").put("size", file.isDirectory() ? 0 : file.length());
		return file.equals(root) ? item : item.put("parent_id", id(file.getParentFile()));
	}
}
