/*
 * Stand-in for the Dropbox Android SDK's AndroidAuthSession, which no registry here serves. The app
 * never builds one; here a session is just the local folder that plays the Dropbox root.
 */
package com.dropbox.client2.android;

import java.io.File;

public class AndroidAuthSession {
	private final File root;

	/**
	 * Built from a folder, unlike the SDK's app-key constructor.
	 */
	public AndroidAuthSession(File root) {
		this.root = root;
	}

	public File getRoot() {
		return root;
	}
}
