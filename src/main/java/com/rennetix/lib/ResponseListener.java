/*
 * Callback reporting, per ConnectionManager.PostType, whether that request succeeded or failed.
 */
package com.rennetix.lib;

public interface ResponseListener {

	void onSuccess(ConnectionManager.PostType postType);

	void onFailure(ConnectionManager.PostType postType);
}
