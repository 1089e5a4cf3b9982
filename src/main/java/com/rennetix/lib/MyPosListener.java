/*
 * One shared listener follows the reader through a trade: on connect it sends a handler message
 * chosen by the card-number flag; onDoTradeResult checks the card, refills the controller's
 * transaction map and either waits for a PIN through handler message 1005 or goes to processing;
 * onReturnGetPinResult adds the PIN block and processes; scriptUpdate settles the host's answer.
 * Failing steps report through setResultData and reset the reader.
 */
package com.rennetix.lib;

import android.app.Activity;
import android.content.Context;

import com.dspread.xpos.QPOSService;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/** Turns the QPOS reader's events into the controller's steps: card number, swipe, PIN, host's answer. */
public class MyPosListener implements QPOSService.QPOSServiceListener {

	private static MyPosListener instance;
	private Controller controller;
	private QPOSService pos;

	/**
	 * Each call rebinds the one shared instance to the given controller and service, so the latest
	 * caller's pair serves all events.
	 */
	public static MyPosListener getInstance(Context context, Controller controller, QPOSService pos, Activity activity) {
		if (instance == null) {
			instance = new MyPosListener();
		}
		instance.controller = controller;
		instance.pos = pos;
		return instance;
	}

	public void start() {
		controller.setCommand("Connecting to card reader...");
	}

	@Override
	public void onRequestQposConnected() {
		controller.setCommand("Card reader connected.");
		controller.sendHandlerMessage(controller.cardCheck() ? 1014 : 1003);
	}

	@Override
	public void onQposIdResult(Hashtable<String, String> posId) {
		controller.setSerialNumber(posId.get("posId"));
	}

	@Override
	public void onRequestWaitingUser() {
		controller.setCommand("Insert/swipe card");
	}

	@Override
	public void onGetCardNoResult(String cardNo) {
		try {
			controller.setResultData("cardNo", true, "", "Success", "", controller.getAmount(),
					new JSONObject().put("cardNo", cardNo));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The reader is reset even when building the JSON failed and no result went out.
		controller.resetPos();
	}

	@Override
	public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
		String pan = decodeData == null ? null : decodeData.get("pan");
		// A missing decode map or PAN fails the attempt, naming the trade result in the message,
		// and resets the reader.
		if (pan == null) {
			controller.setResultData("doTrade", false, "MD23",
					"Card could not be read (" + result + "), please try again.", "", controller.getAmount(), null);
			controller.resetPos();
			return;
		}
		// A true answer is reported as a duplicate and ends the attempt before anything about this
		// card is recorded.
		if (controller.validateTransaction(pan)) {
			controller.setResultData("duplicate", false, "MD23",
					"The same card paid the same amount just now, please check Transaction History.", "", "", null);
			controller.resetPos();
			return;
		}
		// Time stamp pattern is day-month-year:hour:minute:second on a 24-hour clock, in the
		// default time zone.
		controller.setTransactionValidationTimer(new SimpleDateFormat("dd-MM-yyyy:HH:mm:ss").format(new Date()),
				controller.getAmount(), pan);
		Map<String, String> card = controller.getTranscationMap();
		// The shared map is cleared so no tag from an earlier card stays in it.
		card.clear();
		card.put("5A", pan);
		card.put("maskedPAN", decodeData.get("maskedPAN"));
		card.put("transactionMode", "2");
		card.put("terminalTxnResult", "0");
		controller.updateTranscationMap(card);
		// The BIN is the first six digits, or the whole PAN if shorter: "4111111111111111" gives
		// "411111".
		if (controller.checkBinStatus(pan.substring(0, Math.min(6, pan.length()))).get("pinPrompt")) {
			controller.sendHandlerMessage(1005);
		} else {
			controller.setCommand("Processing...");
			controller.handlevalidTranscation(controller.getTranscationMap());
		}
	}

	@Override
	public void onReturnGetPinResult(Hashtable<String, String> result) {
		Map<String, String> card = controller.getTranscationMap();
		// An empty PIN block leaves out both PIN tags and processing goes on without them.
		if (!"".equals(result.get("pinBlock"))) {
			card.put("DFAE04", result.get("pinBlock"));
			card.put("DFAE05", result.get("pinKsn"));
		}
		controller.setCommand("Processing...");
		controller.handlevalidTranscation(card);
	}

	/** The host's answer to a card payment (EMV tag 8A "00" = approved): finish it or report the decline. */
	public void scriptUpdate(JSONObject emvData) {
		// optString gives "" when 8A is missing, which takes the decline branch.
		String responseCode = emvData.optString("8A");
		controller.setResponseCode(responseCode);
		if ("3030".equals(responseCode)) {
			controller.handleUPDATE_TC(ConnectionManager.PostType.UPDATE_TC);
		} else {
			// The reader is reset first; the report joins MD23's text and the controller's
			// response message on two lines.
			pos.resetPosStatus();
			controller.setResultData("scriptUpdate", false, "MD23",
					Rennetix.getErrorMessage("MD23") + "\n" + controller.getRespMsg(), controller.getTransactionId(),
					controller.getAmount(), null);
		}
	}
}
