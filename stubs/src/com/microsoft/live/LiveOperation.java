/*
 * Stand-in for the Live SDK's LiveOperation, which no registry here serves: the finished request
 * of the local-folder LiveConnectClient replacement, holding its JSON reply.
 */
package com.microsoft.live;

import org.json.JSONObject;

/**
 * Unlike the SDK class, holds no method, path or raw reply.
 */
public class LiveOperation {
	private final JSONObject result;

	LiveOperation(JSONObject result) {
		this.result = result;
	}

	public JSONObject getResult() {
		return result;
	}
}
