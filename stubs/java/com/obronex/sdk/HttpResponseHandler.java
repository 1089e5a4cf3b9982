// Stand-in for the outside Obronex payment-terminal SDK: the callback of its HttpClientUtils.
package com.obronex.sdk;

public interface HttpResponseHandler {
	void handleResponse(String response, int requestCode, Object context);

	void handleError(Exception e, String message, int requestCode, Object context);
}
