/*
 * Stand-in for the Dropbox Android SDK's DropboxException, which no registry here serves: the one
 * failure type of the local-folder DropboxAPI replacement.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}
}
