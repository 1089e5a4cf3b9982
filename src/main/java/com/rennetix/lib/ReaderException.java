package com.rennetix.lib;

/** Made where an error ends a step: logs it and writes it to the SDK's log file; never thrown. */
public class ReaderException extends Exception {

	public ReaderException(String message, Controller controller) {
		super(message);
		TRACE.i("ReaderException: " + message);
		controller.writeJunoLog("ReaderException: " + message);
	}
}
