/*
 * Stand-in for the Live SDK's LiveOperationException, which no registry here serves: thrown by the
 * local-folder LiveConnectClient replacement when a get or post fails.
 */
package com.microsoft.live;

public class LiveOperationException extends Exception {
	private static final long serialVersionUID = 1L;

	public LiveOperationException(String message) {
		super(message);
	}
}
