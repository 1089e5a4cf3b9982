/*
 * Seven no-argument handlers, one per dialog button or account choice.
 */
package com.rennetix.lib;

public interface MTransactionDialogListener {

	void handleButtonAction();

	void handleNuttonNo();

	void handleButtonChecking();

	void handleButtonCurrent();

	void handleButtonSaving();

	void handleButtonYes();

	void handleOk();
}
