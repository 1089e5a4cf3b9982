/*
 * Receives a web-service response delivered as a single string.
 */
package com.norbelor.ezygas.utils;

public interface WebserviceCallback {
	public void postResult(String result);
}
