package com.norbelor.ezygas;

/**
 * Callback for async task, return the string value when post execute
 */
public interface WebserviceCallbackSingleBK {	
	/**
	 * Get the result from webservice call
	 * 
	 * @param result
	 *            - Response from the task
	 * @param params
	 *            - Params posted to webervice
	 */
	public void postResult(String result , String params);
}
