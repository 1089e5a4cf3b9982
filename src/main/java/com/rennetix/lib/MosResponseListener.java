/*
 * Receives each server answer as JSON along with the post type that produced it.
 */
package com.rennetix.lib;

import org.json.JSONObject;

public interface MosResponseListener {

	void onSuccess(JSONObject response, ConnectionManager.PostType postType);

	void onFailure(JSONObject response, ConnectionManager.PostType postType);
}
