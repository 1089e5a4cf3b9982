// Stand-in for the outside Obronex payment-terminal SDK: its error reply (responseData JSON).
package com.obronex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ObronexResponse {
	private final String errorCode;
	private final String errorMessage;

	public ObronexResponse(String json) throws JSONException {
		JSONObject response = new JSONObject(json);
		errorCode = response.optString("errorCode");
		errorMessage = response.optString("errorMessage");
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
