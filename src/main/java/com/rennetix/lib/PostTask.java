/*
 * Each instance carries one action string; run can be called on any thread since it only posts to
 * the main looper, where the action picks the account dialog, the signature view or a failed
 * result.
 */
package com.rennetix.lib;

import android.os.Handler;
import android.os.Looper;

/** Runs one of the card reader's follow-ups on the main thread (started on a worker thread). */
public class PostTask implements Runnable {

	private final Controller controller;
	private final String action;

	public PostTask(Controller controller, String action) {
		// A null controller falls back to the static Controller.instance.
		this.controller = controller == null ? Controller.instance : controller;
		this.action = action;
	}

	@Override
	public void run() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ("accountSelection".equals(action)) {
					controller.accountView(new String[] { "saving", "current", "checking" });
				} else if ("signatureRequired".equals(action)) {
					controller.showSignatureData();
				} else if ("pinFailure".equals(action)) {
					controller.setResultData(action, false, "MD23", "Incorrect PIN.", "", "", null);
				} else {
					// Any other action fails with MD23's generic text, the action naming the
					// source.
					controller.setResultData(action, false, "MD23", Rennetix.getErrorMessage("MD23"), "", "", null);
				}
			}
		});
	}
}
