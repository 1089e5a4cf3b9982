package com.norbelor.ezygas.utils;

import android.content.Context;

/**
 * PostTaskSingleBK for a WebserviceCallbackPost: posts the first JSONObject parameter to
 * postMethod and hands the reply, with postMethod, to the callback.
 */
public class PostTaskPost extends PostTaskSingleBK {

	public PostTaskPost(Context context, String postMethod, WebserviceCallbackPost callback) {
		super(context, postMethod, callback::postResult);
	}
}
