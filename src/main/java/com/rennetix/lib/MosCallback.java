/*
 * initialise clears earlier transaction data and registers this object as the controller's
 * response listener, so it goes before processTransaction and lets sign-in and payment answers
 * come back into onSuccess and onFailure. A successful SIGN_IN answer leads into connectReader, so
 * a payment reaches the reader only after sign-in, while card-number mode goes to the reader at
 * once. Failures and a missing paired reader both end in a failed result through setResultData.
 */
package com.rennetix.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The SDK's entry for a host app. Every MosCallback drives the one Controller: sign in with the payment
 * server (for a payment), connect the paired card reader, run the card, and report through the host's
 * TransactionResult. A card-number read needs the reader only.
 */
public class MosCallback implements TransactionCallback, MosResponseListener {

	private final Controller controller;

	public MosCallback(Context context) {
		controller = Controller.getInstance(context);
		// Shared preferences are opened only on the first construction; later contexts reuse the
		// static instance.
		if (Rennetix.preferences == null) {
			Rennetix.preferences = context.getSharedPreferences("Rennetix.preferences", Context.MODE_PRIVATE);
		}
	}

	@Override
	public void initialise(String userName, String aggregatorId, TransactionResult transactionResult) {
		// Clears data and the timeout flag left by an earlier transaction before the listeners are
		// set.
		controller.clearTransactionData();
		controller.setTimeout(false);
		controller.setUserName(userName);
		controller.setTransactionResultListener(transactionResult);
		controller.setMosResponseListener(this);
		controller.fireUpdateTc();
	}

	public void getCardNumber(boolean cardNumberOnly) {
		// When true, processTransaction goes straight to the reader and no sign-in happens.
		controller.setCardCheck(cardNumberOnly);
	}

	@Override
	public void initializeSignatureView(FrameLayout frameLayout, String penColor, String buttonColor) {
		controller.setColorForButton(buttonColor);
		// Color.parseColor throws IllegalArgumentException on an unknown string; this happens
		// before the layout is touched, so frameLayout keeps its old children.
		Rennetix.signatureView = new Rennetix(frameLayout.getContext()).createSignatureView(Color.parseColor(penColor),
				Color.parseColor(buttonColor));
		// Removing old children keeps repeated calls from stacking several pads.
		frameLayout.removeAllViews();
		frameLayout.addView(Rennetix.signatureView);
	}

	public void initialiseFields(String type, String mobile, String password, boolean invoiceCheck, String email,
			String merchantRef1, String invoiceNo, String invoiceDate, String cashAmount) {
		controller.selectActivity(type);
		// Needs selectActivity first; PostType.valueOf throws IllegalArgumentException if no
		// PostType has the active type's constant name.
		controller.setRequestPostType(ConnectionManager.PostType.valueOf(controller.getActiveType().name()));
		controller.setPhoneNumber(mobile);
		controller.setCustomerMobile(mobile);
		controller.setPin(password);
		controller.setInvoiceCheckValue(invoiceCheck);
		controller.setEmail(email);
		controller.setCustomerEmail(email);
		controller.setMerchantRef1(merchantRef1);
		controller.setInvoiceNo(invoiceNo);
		controller.setInvoiceDt(invoiceDate);
		controller.setCashAmount(cashAmount);
	}

	public void setSleepTime(int seconds) {
		controller.setSleepTime(seconds);
	}

	@Override
	public void processTransaction(String desc, double amount, double otherAmount, String otherReference) {
		controller.setDesc(desc);
		// Two decimals in Locale.US, so 12.5 becomes "12.50" and the separator stays a dot under
		// any device locale.
		controller.setAmount(String.format(Locale.US, "%.2f", amount));
		controller.setTransactionInProgress(true);
		if (controller.cardCheck()) {
			connectReader();
		} else {
			// Payments sign in first; onSuccess answers SIGN_IN by connecting the reader.
			controller.startLogin();
		}
	}

	@Override
	public void getMetaData(String transactionId) {
		controller.setTransactionId(transactionId);
		controller.sendPost(ConnectionManager.PostType.TRANSACTION_RECEIPT);
	}

	public void posReset() {
		controller.cancelTransaction();
	}

	/** The first paired reader (name Rennetix*, QPOS* or MPOS*). */
	private void connectReader() {
		// getDefaultAdapter is null without Bluetooth; the bonded set has no defined order, so
		// with several matching readers any one may be picked.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.getBondedDevices() != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				String name = device.getName();
				if (name != null && (name.startsWith("Rennetix") || name.startsWith("QPOS") || name.startsWith("MPOS"))) {
					controller.connectDevice(device);
					return;
				}
			}
		}
		// Reached with no adapter or no matching paired device: fails with MD38, "Card reader not
		// found.".
		controller.setResultData("connectReader", false, "MD38", Rennetix.getErrorMessage("MD38"), "", "", null);
	}

	@Override
	public void onSuccess(JSONObject response, ConnectionManager.PostType postType) {
		if (postType == ConnectionManager.PostType.SIGN_IN) {
			connectReader();
		} else if (response.optBoolean("isSignatureRequired")) {
			controller.sendHandlerMessage(1011);
		} else {
			controller.setTransactionInProgress(false);
			controller.setResultData("onSuccess", true, "", response.optString("message", "Success"),
					controller.getTransactionId(), controller.getAmount(), response);
		}
	}

	@Override
	public void onFailure(JSONObject response, ConnectionManager.PostType postType) {
		controller.setTransactionInProgress(false);
		controller.resetPos();
		// MD42 when the controller marked a timeout, otherwise MD23; the text falls back to MD23's
		// "Transaction failed.".
		controller.setResultData("onFailure", false, controller.getTimedOut() ? "MD42" : "MD23",
				response.optString("message", Rennetix.getErrorMessage("MD23")), "", controller.getAmount(), null);
	}
}
