/*
 * Receives a web-service response string together with a second string value.
 */
package com.norbelor.ezygas.utils;

public interface WebserviceCallbackPost {
	public void postResult(String result,String AppIdNew);
}
