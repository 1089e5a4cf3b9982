package com.rennetix.lib;

import org.json.JSONObject;

/**
 * The server's "result": success, DA (done already: session still valid), SI (sign in again), CP (change
 * password) or a failure. Carries the last answer of its kind (JSON and message).
 */
public enum ResponseType {
	SUCCESS(false), DA(false), CP(false), SI(true), FAILED(true);

	private final boolean failure;
	private JSONObject jsonObject = new JSONObject();
	private String message = "";

	ResponseType(boolean failure) {
		this.failure = failure;
	}

	public static ResponseType getResponseType(String result) {
		if ("success".equalsIgnoreCase(result)) {
			return SUCCESS;
		} else if ("DA".equalsIgnoreCase(result)) {
			return DA;
		} else if ("SI".equalsIgnoreCase(result)) {
			return SI;
		} else if ("CP".equalsIgnoreCase(result)) {
			return CP;
		}
		return FAILED;
	}

	ResponseType with(JSONObject json) {
		jsonObject = json;
		message = json.optString("message", "");
		return this;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public String getMessage() {
		return message;
	}

	public boolean isFailure() {
		return failure;
	}
}
