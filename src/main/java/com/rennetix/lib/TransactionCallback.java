/*
 * Calls a host makes into the SDK: set up, attach a signature pad, pay, and request a receipt's
 * data by transaction id.
 */
package com.rennetix.lib;

import android.widget.FrameLayout;

public interface TransactionCallback {

	void initialise(String userName, String aggregatorId, TransactionResult transactionResult);

	void initializeSignatureView(FrameLayout frameLayout, String penColor, String buttonColor);

	void processTransaction(String desc, double amount, double otherAmount, String otherReference);

	void getMetaData(String transactionId);
}
