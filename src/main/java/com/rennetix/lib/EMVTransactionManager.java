package com.rennetix.lib;

import com.rennetix.reader.emv.Command;
import com.rennetix.reader.emv.Response;
import com.rennetix.reader.emv.ResponseTemplate;
import com.rennetix.reader.emv.commands.Abort;
import com.rennetix.reader.emv.commands.BatteryStatus;
import com.rennetix.reader.emv.commands.CardStatus;
import com.rennetix.reader.emv.commands.ContinueTransaction;
import com.rennetix.reader.emv.commands.DisplayText;
import com.rennetix.reader.emv.commands.OnResponseListener;
import com.rennetix.reader.emv.commands.OnlinePin;
import com.rennetix.reader.emv.commands.P2PEGetEncryptedData;
import com.rennetix.reader.emv.commands.P2PEStatus;
import com.rennetix.reader.emv.commands.ResetDevice;
import com.rennetix.reader.emv.commands.SolicitedType;
import com.rennetix.reader.emv.commands.SystemClock;
import com.rennetix.reader.emv.commands.UnSolicitedType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class EMVTransactionManager implements OnResponseListener {

	/**
	 * First two hex characters of card-status tag 48, as compared in handleCardStatus; the value
	 * 03 is tested there as a literal rather than through EMV_COMPATIBLE.
	 */
	private final String CARD_PRESENT = "01";
	private final String EMV_COMPATIBLE = "03";
	private final String CARD_REMOVED = "00";

	/**
	 * Key codes that handleKeyBoardStatus compares against the DFA205 value of an unsolicited
	 * keyboard reply.
	 */
	private final String KEYBOARD_ENTER = "0D";
	private final String KEYBOARD_CANCEL = "1B";
	private final String KEYBOARD_SELECT = "82";
	private final String KEYBOARD_NUMBER = "00";

	/**
	 * Map key under which one of the mode values below is stored before the map reaches the
	 * controller.
	 */
	private final String TRANSACTION_MODE_KEY = "transactionMode";

	private final String MODE_EMV_TRANSACTION = "1";
	private final String MODE_MSR_TRANSACTION = "2";
	private final String MODE_MSR_FALLBACK_TRANSACTION = "3";
	private final String MODE_MSR_PIN_TRANSACTION = "4";


	/**
	 * Map keys. pinByPass comes from onUserSelection (2 unless a type 1 selection overrides it) or
	 * is set to 0 at the last swipe branch; accountType comes from a type 2 selection; isFallback
	 * is set to TRUE on a fallback swipe.
	 */
	private final String PINBYPASS = "pinByPass";
	private final String ACCOUNT_SELECTION = "accountType";
	private final String IS_FALLBACK = "isFallback";
	private final String TRUE = "1";
	private final String FALSE = "0";


	/**
	 * Map key for the result values below; RESULT_MSR and RESULT_ONLINE_AUTH_REQUIRED are also
	 * reused as the tcResult values 0 and 1 in handleFailure and handleCVM.
	 */
	private final String TERMINAL_TRANSACTION_RESULT = "terminalTxnResult";

	private final String RESULT_MSR = "0";
	private final String RESULT_ONLINE_AUTH_REQUIRED = "1";
	private final String RESULT_TRANSACTOIN_APPROVED = "2";
	private final String RESULT_TRANSACTOIN_DECLINED = "3";


	//this KEY used to store data 
	private static Map<String, String> savedDataMap = new HashMap<String, String>();
	/**
	 * Tag-to-name lookup used only when getDataMapString formats a map; it is static, so every
	 * instance shares it, and each call to start fills it again with the same entries.
	 */
	private static Map<String, String> tagNameMap = new HashMap<String, String>();


	/**
	 * Set by showMessage, abortTransaction and the invalid-card path of handleTransactionResult;
	 * nothing in this class clears it. While it is set, card-status replies take the aborted
	 * branch of handleCardStatus and an ABORT reply closes the streams instead of restarting the
	 * setup chain.
	 */
	protected boolean aborted;

	/**
	 * Set when the card-status first byte is CARD_PRESENT and the cardholder is asked to swipe; a
	 * later swipe whose service code starts with 2 or 6 is then marked as fallback and the flag is
	 * cleared.
	 */
	private boolean isMSRFallback;
	/**
	 * Set when handleStartTransaction gets SW1 9F with SW2 28; while set, a swipe is accepted even
	 * with a service code starting with 2 or 6.
	 */
	private boolean isChipNotSupported;

	private InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Created in start; it reads the input stream and calls back onResponse or
	 * onUnsolicitedResponse for each reply.
	 */
	private Response response;
	private Controller controller;

	/**
	 * FIFO of sent command types: sendCommand adds at the head and onResponse removes from the
	 * tail, so each solicited reply is paired with the oldest unanswered command.
	 */
	private LinkedList<SolicitedType> commandList;
	private SolicitedType currentCommandType;
	/**
	 * Template of the latest solicited reply, set in onResponse before any handler runs, so the
	 * handlers test the reply being handled.
	 */
	private ResponseTemplate lastSolicitedResponseTemplate;

	/**
	 * True between asking for P2PE encrypted data and receiving it; the reply is routed back into
	 * handleStartTransaction, where this flag makes it merge savedDataMap.
	 */
	private boolean isP2PEDataRequested;

	/**
	 * True from the moment an OnlinePin command is sent until the next handleCardStatus call,
	 * which then merges the parked swipe map instead of reading card status.
	 */
	protected boolean awaitingOnlinePin;


	protected EMVTransactionManager() {
	}

	/**
	 * Leaves the manager idle; start must be called next to create the Response and receive
	 * replies.
	 */
	protected EMVTransactionManager(Controller controller, InputStream inputStream, OutputStream outputStream) {
		this.controller = controller;
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		commandList = new LinkedList<SolicitedType>();
	}

	/**
	 * Must run before any reply is expected: it fills tagNameMap and registers this object as the
	 * listener on a new Response over the input stream.
	 */
	protected void start() {
		initialiseTagNameMap();
		response = new Response(inputStream);
		response.registerResponseListener(this);
	}
	
	/**
	 * Marks the flow as aborted before showing the text, so later card-status replies only finish
	 * or abort and do not restart the flow.
	 */
	protected void showMessage(String text) {
		aborted = true;
		sendCommand(new DisplayText("01", "01", text));
	}

	/**
	 * Stops the response timer before closing both streams; an IOException is printed and not
	 * rethrown.
	 */
	protected void close() {

		try {
			response.stopTimer();
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Substring search over the joined list, not an exact lookup: any b found anywhere in the text
	 * returns true, so a six-digit bin taken from track 2 matches when that bin is in the list.
	 */
	private boolean binCheck(String b) {

		if (
				    ("428414|434676|461732|437501|437502|437503|483580|483581|462851|442411|462244|438459|531831|532676|514834|" +
					"526419|512968|512652|557554|549752|549753|519617|521074|526419|531831|512968|514834|532676|535938|557633|557664|557665|521075|514837|531820|" +
					"532700|555942|532711|514260|528756|532673|532728|558963|511878|528095|535930|543765|557582|557677|")
					.contains(b)
					)
			return true;
		else
			return false;
	}

	protected SolicitedType getCurrentCommandType() {
		return currentCommandType;
	}

	/**
	 * The type is queued only after the write and flush succeed; on an IOException the command
	 * gets no slot in commandList, so no later reply is paired with it.
	 */
	private void sendCommand(Command command) {

		try {

			outputStream.write(command.getCommand());
			outputStream.flush();

			// Every request is queued, card-status requests included, so each solicited reply
			// takes the slot of its own command.
			commandList.addFirst(command.getType());

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one line per entry as key, tag name and value joined by "<><>"; a key missing from
	 * tagNameMap prints as null. Line order follows HashMap iteration and is not fixed.
	 */
	private String getDataMapString(Map<String, String> dataMap) {

		if (dataMap != null) {
			String dataMapString = "";

			Set<String> keySet = dataMap.keySet();
			for (String key : keySet) {
				String value = dataMap.get(key);

				dataMapString += key.trim() + "<><>" + tagNameMap.get(key.trim()) + "<><>" + value + "\n";
			}

			return dataMapString;
		}
		return "";
	}

	/**
	 * Called before every handler. Besides building a text dump, for E3 and E4 replies it extracts
	 * fields from the raw data field into responseMap, so handlers such as handleCVM can read 9F34
	 * and the PIN block tags.
	 */
	private void printResponse(Map<String, String> responseMap) {

		String responseString = "";

		responseString += "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n";

		if (response.isUnSolicitedResponse()) {
			responseString += "Unsolicited: " + response.getUnSolicitedType() + "\n";
		} else {
			responseString += "Type: " + getCurrentCommandType() + "\n";
		}

		final String templateTag = response.getTemplateTag();
		final String dataField = response.getDataField() ;
		
		responseString += "Valid request: " + response.isSuccessfulResponse() + "\n";
		responseString += "NAD: " + response.getNAD() + "\n";
		responseString += "PCB: " + response.getPCB() + "\n";
		responseString += "LEN: " + response.getReponseAPDULength() + "\n";
		responseString += "TemplateTag: " + response.getTemplateTag() + "\n";
		responseString += "dataField: " + response.getDataField() + "\n";
		
		if(templateTag.equalsIgnoreCase("E3"))
		{
			// The value starts 6 characters after the tag (4 for 9F34 plus 2 for its length) and
			// is 6 characters long: "9F3403" followed by "1E0300" yields "1E0300". The entry is
			// skipped when 9F34 is absent.
			int indexOf9F34 = dataField.indexOf(rFields[1]);
			if (indexOf9F34 >= 0)
				responseMap.put(rFields[1], dataField.substring(indexOf9F34 + 6, indexOf9F34 + 12));
			
			// 9B is read the same way with a 2-character tag, so the 4 characters after "9B" plus
			// the length byte are taken.
			int indexOf9B = dataField.indexOf(rFields[0]);
			responseMap.put(rFields[0], dataField.substring(indexOf9B + 4, indexOf9B + 8));

			
			int indexOfDFAE5A = dataField.indexOf(rFields[2]);
			// The length byte follows the tag, and the value is twice that many hex characters.
			// For example, length "08" gives 16 characters. 9B and DFAE5A must be present in the
			// data field.
			String length = dataField.substring(indexOfDFAE5A + rFields[2].length() , indexOfDFAE5A + rFields[2].length() + 2);
			int intValueOfLength = Integer.parseInt(length, 16);
			responseMap.put(rFields[2], dataField.substring(indexOfDFAE5A + rFields[2].length() + 2,
					indexOfDFAE5A + rFields[2].length() + 2 + intValueOfLength * 2));
			
		}
		
		if(templateTag.equalsIgnoreCase("E4"))
		{
				// Without DFAE05 the method returns here and responseMap is left as it was; DFAE04
				// is expected whenever DFAE05 is present.
				if(!dataField.contains("DFAE05"))
		            return;
			
				// Each 6-character tag is followed by a 2-character hex length, and the value is
				// twice that many characters; "DFAE04" then "08" yields 16 characters.
				int indexOfDFAE04 = dataField.indexOf("DFAE04");
				String length = dataField.substring(indexOfDFAE04 + 6, indexOfDFAE04 + 8);
				int intValueOfLength = Integer.parseInt(length, 16);
				responseMap.put("DFAE04", dataField.substring(indexOfDFAE04 + 8,	indexOfDFAE04 + 8 + intValueOfLength * 2));

				int indexOfDFAE05 = dataField.indexOf("DFAE05");
				length = dataField.substring(indexOfDFAE05 + 6, indexOfDFAE05 + 8);
				intValueOfLength = Integer.parseInt(length, 16);
				responseMap.put("DFAE05",	dataField.substring(indexOfDFAE05 + 8, indexOfDFAE05 + 8 + intValueOfLength * 2));

		}
		
		responseString += getDataMapString(responseMap);

		responseString += "SW1: " + response.getSW1() + "\n";
		responseString += "SW2: " + response.getSW2() + "\n";
		responseString += "LRC: " + response.getLRC() + "\n";
		responseString += "CHECKED LRC: " + response.isCheckedLRC() + "\n";

		responseString += "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX\n";
	}

	private String getAppLableHex(String cardHolderName) {
		 return controller.toHexString("  ");
	}

	/**
	 * True only while the last solicited reply was an online-authorisation or P2PE data template;
	 * handleCardStatus and handleTransactionResult use this to decide whether a removal or an 8A
	 * response belongs to a running chip transaction.
	 */
	private boolean isTransactionInProgress() {

		return lastSolicitedResponseTemplate == ResponseTemplate.ONLINE_AUTHORISATION_REQUIRED
				|| lastSolicitedResponseTemplate == ResponseTemplate.P2PE_DATA;
	}

	/**
	 * Shows the decline text, then sends Abort and closes the streams through abortTransaction;
	 * the response argument is not read.
	 */
	protected void declineTransaction(ResponseType response) {
		showMessage("Transaction Declined");
		abortTransaction();
	}

	private void handleKeyBoardStatus(Map<String, String> dataMap) {

		// Reads DFA205 from an unsolicited keyboard reply; a reply without it makes equals throw a
		// NullPointerException.
		String keyboardStatus = dataMap.get("DFA205");

		if (keyboardStatus.equals(KEYBOARD_NUMBER)) {
			// number key
		} else if (keyboardStatus.equals(KEYBOARD_ENTER)) {
			// enter key
		} else if (keyboardStatus.equals(KEYBOARD_CANCEL)) {
			// cancel key
		} else if (keyboardStatus.equals(KEYBOARD_SELECT)) {
			// select key
		}
	}

	private void handleDeviceStatus(Map<String, String> dataMap) {

		// Status code C3 01 sends Abort; this Abort is queued like any other command, and its
		// reply restarts the setup chain unless aborted is set.
		String statusCode = dataMap.get("C3");

		if (statusCode.equals("01")) {
			sendCommand(new Abort());
		} else if (statusCode.equals("02")) {

			String readerDataState = dataMap.get("DFA102");

			if (readerDataState != null) {

				if (readerDataState.equals("02")) {
				} else if (readerDataState.equals("03")) {
				}
			}
		} else if (statusCode.equals("03")) {
		} else if (statusCode.equals("0A")) {
		} else if (statusCode.equals("0B")) {
		} else if (statusCode.equals("0C")) {
		}
	}

	/**
	 * Continues the setup chain: a battery reply leads to a P2PE status request.
	 */
	private void handleBatteryStatus(Map<String, String> dataMap) {

		//currently starting P2PE Status task
		sendCommand(new P2PEStatus());
	}

	private void handleP2PEInitialise(Map<String, String> dataMap) {
		sendCommand(new P2PEStatus());
	}

	/**
	 * Continues the setup chain with a card-status request; DFAE01 is read but does not change the
	 * next step.
	 */
	private void handleP2PEStatus(Map<String, String> dataMap) {
		String dfae01 = dataMap.get("DFAE01");

		sendCommand(new CardStatus("1F"));
	}

	private void handleCardStatus(Map<String, String> dataMap) {

		// The OnlinePin reply for a swipe arrives here; the map parked before the PIN request is
		// merged back so the result holds both the swipe data and the PIN data.
		if (awaitingOnlinePin) {
			awaitingOnlinePin = false;

			dataMap.putAll(savedDataMap);
			savedDataMap.clear();
			// After clearing, the static is nulled; the next branch that parks a map assigns a
			// fresh one.
			savedDataMap = null;

			dataMap.put(TERMINAL_TRANSACTION_RESULT, this.RESULT_MSR);
			dataMap.put(TRANSACTION_MODE_KEY, this.MODE_MSR_PIN_TRANSACTION);
			controller.updateTranscationMap(dataMap);
			// The reader is aborted before the account check, so a card-status reply that follows
			// takes the aborted branch.
			abortTransaction();

			// Track 2 comes from DFAE22 as hex and is decoded to ASCII. Characters 1 to 6 form the
			// bin, and the service code is the three characters after the separator and four more
			// characters; with "=" at index k, it is the substring from k+5 to k+8.
			String track2 = controller.hexToAscii(dataMap.get("DFAE22"));
			String nameOnCard = track2.substring(1, track2.indexOf("="));
			String serviceCode = track2.substring(track2.indexOf('=') + 5, track2.indexOf('=') + 8);
			String bin = track2.substring(1, 7);

			//fetch details from bin list for account selection
			if (((Boolean) controller.checkBinStatus(bin).get("AccSelection")).equals(true) && (!dataMap.containsKey(ACCOUNT_SELECTION))) {
				controller.startPostTask("accountSelection");
			} else {
				finishTransaction(dataMap);
			}
		} else if (aborted) {
			if (dataMap.containsKey(ACCOUNT_SELECTION))
				finishTransaction(dataMap);
			else
				abortTransaction();
		} else {

			// Tag 48 is read as two bytes of two hex characters each; a map without it makes
			// substring throw.
			String statusByte = dataMap.get("48");
			String statusBit1 = statusByte.substring(0, 2);
			String statusBit2 = statusByte.substring(2, 4);

			// A removed first byte with a second byte of 05, 07, 0D or 0F (the four values whose
			// low nibble has both the 0x01 and 0x04 bits set and whose high nibble is zero) is
			// treated as swipe data.
			if (statusBit1.equals(CARD_REMOVED)
					&& (statusBit2.equals("05") || statusBit2.equals("07")
					|| statusBit2.equals("0D") || statusBit2
					.equals("0F"))) {

				String track2 = controller.hexToAscii(dataMap.get("DFAE22"));
				String nameOnCard = track2.substring(1, track2.indexOf("="));
				String serviceCode = track2.substring(track2.indexOf('=') + 5, track2.indexOf('=') + 8);
				String bin = track2.substring(1, 7);

					// a swipe after a failed chip read with service code 2/6 is marked as fallback
					if(isMSRFallback && (serviceCode.startsWith("2") || serviceCode.startsWith("6"))){
						isMSRFallback = false;
						dataMap.put(IS_FALLBACK, TRUE);
						dataMap.put(TRANSACTION_MODE_KEY, MODE_MSR_FALLBACK_TRANSACTION);
						dataMap.put(TERMINAL_TRANSACTION_RESULT, this.RESULT_MSR);
					}

					controller.setDataMap(dataMap);

					// A swipe is taken when its service code does not start with 2 or 6, or when
					// it is a fallback, the chip was reported unsupported, or a PIN bypass choice
					// exists; any other swipe is asked to be inserted instead.
					if (!(serviceCode.startsWith("2") || serviceCode.startsWith("6"))
							|| dataMap.containsKey(IS_FALLBACK)
							|| isChipNotSupported || dataMap.containsKey(PINBYPASS)) {

						if ("".equals("20")) {
							dataMap.put(TRANSACTION_MODE_KEY, MODE_MSR_TRANSACTION);
							dataMap.put(TERMINAL_TRANSACTION_RESULT, RESULT_MSR);
							abortTransaction();
							finishTransaction(dataMap);
						}
						else if (CardType.getCardID(nameOnCard) != 3 && (serviceCode.endsWith("0")) ||
										(((Boolean) controller.checkBinStatus(bin).get("pinPrompt")).equals(true)
												&& controller.getAcquirerName().equals("HDFC"))
								)
						{
							// Reached when, with && binding tighter than ||, either
							// CardType.getCardID is not 3 and the service code ends in 0, or
							// checkBinStatus reports pinPrompt and the acquirer name matches a
							// fixed value; the map is parked and an online PIN is requested.
							savedDataMap = dataMap;
							awaitingOnlinePin = true;
							isChipNotSupported = false;
							controller.setPinVerified(awaitingOnlinePin);
							sendCommand(new OnlinePin(controller.getAmount(),
									this.getAppLableHex(nameOnCard), controller.toHexString(track2), "0356"));
						}
						else if ((!binCheck(bin) && !serviceCode.endsWith("6"))
								|| dataMap.containsKey(PINBYPASS) || (CardType.getCardID(nameOnCard) == 3))
						{
							// A pinByPass of 2 (the default set by onUserSelection) still asks for
							// an online PIN; any other bypass value ends the swipe without one.
							if (dataMap.containsKey(PINBYPASS) && dataMap.get(PINBYPASS).equals("2"))
							{
								savedDataMap = dataMap;
								awaitingOnlinePin = true;
								isChipNotSupported = false;
								controller.setPinVerified(awaitingOnlinePin);
								sendCommand(new OnlinePin(controller.getAmount(), this.getAppLableHex(nameOnCard), controller.toHexString(track2), "0356"));
							}
							else
							{
								// Plain swipe: it is marked as an MSR transaction with result 0,
								// the reader is aborted and the map goes to the controller.
								isChipNotSupported = false;
								dataMap.put(TRANSACTION_MODE_KEY, MODE_MSR_TRANSACTION);
								dataMap.put(TERMINAL_TRANSACTION_RESULT, RESULT_MSR);
								abortTransaction();
								finishTransaction(dataMap);
							}
						}
						else
						{
							// savedDataMap and dataMap are the same object here, so the pinByPass
							// of 0 added after the command is sent is also present in the parked
							// map.
							savedDataMap = dataMap;
							awaitingOnlinePin = true;
							sendCommand(new OnlinePin(controller.getAmount(), this.getAppLableHex(nameOnCard), controller.toHexString(track2), "0356"));
							dataMap.put(PINBYPASS,"0");
						}

					}
					else {
						// Chip card without fallback, bypass or an unsupported-chip report: the
						// cardholder is asked to insert the card, and no swipe data is passed on.
						controller.setCommand("Chip enabled card. Please insert card...");
						sendCommand(new DisplayText("01", "01","Chip enabled card|Please insert card"));
					}
			} else if (statusBit1.equals(CARD_REMOVED)) {

				// During fallback or after an unsupported chip, a removal is ignored and the
				// method returns before the PIN flag is synced at its end.
				if(isChipNotSupported || isMSRFallback || (dataMap.containsKey(IS_FALLBACK) && dataMap.get(IS_FALLBACK).equals(this.TRUE)))
					return;

				// A removal while a chip stage is running queues one more entry of the current
				// type ahead of the Abort, so a reply that is still pending for that stage is
				// paired correctly before the Abort reply.
				if (isTransactionInProgress() && (getCurrentCommandType() == SolicitedType.P2PE_GET_ENCRYPTED_DATA
						|| getCurrentCommandType() == SolicitedType.START_TRANSACTION
						|| getCurrentCommandType() == SolicitedType.CONTINUE_TRANSCTION)) {
					commandList.addFirst(getCurrentCommandType());
					abortTransaction();
				} else {

					controller.setCommand("Insert/swipe card");
					sendCommand(new DisplayText("01", "01", "INR "+controller.getAmount()+"|Insert/swipe card"));
				}
			} else if (statusBit1.equals(CARD_PRESENT)) {
				// A first byte of CARD_PRESENT sets the fallback flag, so the next qualifying
				// swipe is marked as fallback.
				isMSRFallback = true;
				controller.setCommand("Please swipe card");
				sendCommand(new DisplayText("01", "01", "Please swipe card",true));
			} else if(statusBit1.equals("03"))
			{
				// Shows the amount first, then starts the chip transaction; both types are queued
				// in that order, so the display reply is paired before the transaction reply.
				sendCommand(new DisplayText("01", "01", "INR " + controller.getAmount()+"|Processing..."));
				sendCommand(new com.rennetix.reader.emv.commands.StartTransaction(controller.getAmount(), "00", "01"));
			}

			// Keeps the controller's PIN flag equal to awaitingOnlinePin after each card-status
			// pass that does not return early.
			controller.setPinVerified(awaitingOnlinePin);

		}
	}

	/**
	 * A fallback flag of TRUE overrides any mode and result already in the map, so fallback swipes
	 * always report the fallback mode and result 0 before the map is posted.
	 */
	protected void finishTransaction(Map<String, String> dataMap) {

		if (dataMap.containsKey(IS_FALLBACK)
				&& dataMap.get(IS_FALLBACK).equals(this.TRUE)) {
			dataMap.put(TRANSACTION_MODE_KEY, MODE_MSR_FALLBACK_TRANSACTION);
			dataMap.put(TERMINAL_TRANSACTION_RESULT, this.RESULT_MSR);
		}
		controller.updateTranscationMap(dataMap);
		controller.postCurrent();
	}

	/**
	 * Handles both the StartTransaction reply and the P2PE encrypted-data reply; SW1 and SW2 come
	 * from the response currently being dispatched.
	 */
	private void handleStartTransaction(Map<String, String> dataMap) {

		controller.setEmvMsg(""); //clearing the EMV error message

		String sw1 = this.response.getSW1();
		String sw2 = this.response.getSW2();

		// SW1 9F with SW2 23 or 41 aborts and starts the pinFailure post task.
		if(sw1.equals("9F") && (sw2.equals("23") || sw2.equals("41"))){
			abortTransaction();
			handleBackgroundThread();
		} else if(sw1.equals("9F") && (sw2.equals("30"))) {
			showMessage("Transaction Cancelled");
		} else if(sw1.equals("9F") && (sw2.equals("25"))){
			showMessage("Invalid Card");
		} else if(sw1.equals("9F") && (sw2.equals("28"))){
			// Setting this flag lets the swipe that follows pass the service-code check in
			// handleCardStatus.
			isChipNotSupported = true;
			controller.setCommand("Unsupported chip... Please swipe card");
			sendCommand(new DisplayText("01", "01", "Unsupported chip...|Please swipe card"));
		} else if (lastSolicitedResponseTemplate == ResponseTemplate.ONLINE_AUTHORISATION_REQUIRED
				&& !dataMap.containsKey("DFAE02")) {

			// An online-authorisation reply without DFAE02 is parked while encrypted data is
			// requested; that reply comes back to this method and merges the parked map in the
			// branch below.
			savedDataMap = dataMap;
            isP2PEDataRequested = true;
			sendCommand(new P2PEGetEncryptedData("5A57"));
		} else {
			// Only merges when this reply answers the encrypted-data request; a direct
			// StartTransaction reply skips this.
			if (isP2PEDataRequested) {
				dataMap.putAll(savedDataMap);
				isP2PEDataRequested = false;
				savedDataMap.clear();
				savedDataMap = null;
			}

			if (lastSolicitedResponseTemplate == ResponseTemplate.TRANSACTION_APPROVED) {

				// Approved on the card: result 2 is stored, the removal message is shown and
				// handleCVM decides how the transaction is posted from the 9F34 value extracted in
				// printResponse.
				dataMap.put(TERMINAL_TRANSACTION_RESULT, this.RESULT_TRANSACTOIN_APPROVED);
				showMessage("Transaction Approved |Please Remove Card");
				handleCVM(dataMap);

			} else if (lastSolicitedResponseTemplate == ResponseTemplate.TRANSACTION_DECLINED) {

				// Declined on the card: result 3 is stored and handleFailure posts the map as a TC
				// update with tcResult 0.
				dataMap.put(TERMINAL_TRANSACTION_RESULT, this.RESULT_TRANSACTOIN_DECLINED);
				showMessage("Transaction Declined");
				handleFailure(dataMap);

			} else {

				// Any other template is treated as needing online authorisation: mode 1, result 1,
				// and the map goes to the controller.
				controller.setCommand("Processing...");
				sendCommand(new DisplayText("01", "01", "Processing.... | Do not remove card"));

				dataMap.put(TERMINAL_TRANSACTION_RESULT, this.RESULT_ONLINE_AUTH_REQUIRED);
				dataMap.put(TRANSACTION_MODE_KEY, MODE_EMV_TRANSACTION);
				finishTransaction(dataMap);
			}
		}
	}

	/**
	 * Chooses the next step from SW1 and SW2, the last solicited template and the controller's
	 * result; branches are tested in order and the first match wins.
	 */
	protected void handleTransactionResult(Map<String, String> dataMap) {

		String sw1 = this.response.getSW1();
		String sw2 = this.response.getSW2();

		if (sw1.equals("9F") && (sw2.equals("25"))) {
			// Setting aborted first makes the next card-status reply finish or abort instead of
			// starting a new transaction.
			aborted = true;
			sendCommand(new DisplayText("01", "01", "Invalid Card", true));
		} else if (isTransactionInProgress() && dataMap.containsKey("8A")) {
			// When the map carries tag 8A during an online-authorisation or P2PE stage, it is sent
			// back to the reader, and the ContinueTransaction reply returns here through
			// onResponse.
			sendCommand(new ContinueTransaction(dataMap));
		} else if (controller.isSuccessful()
				&& (lastSolicitedResponseTemplate == ResponseTemplate.TRANSACTION_APPROVED)){
			// Tested before the next branch, so an approved template with a successful controller
			// always goes to CVM handling.
			handleCVM(dataMap);
		} else if (controller.isSuccessful() && lastSolicitedResponseTemplate != ResponseTemplate.TRANSACTION_DECLINED ||lastSolicitedResponseTemplate ==ResponseTemplate.ONLINE_AUTHORISATION_REQUIRED)
		{

			// The outer condition reads as (successful and not declined) or online authorisation
			// required; only the second case does anything here.
			if (lastSolicitedResponseTemplate == ResponseTemplate.ONLINE_AUTHORISATION_REQUIRED) {
				dataMap.put("terminalTxnResult", "1");
				dataMap.put(TRANSACTION_MODE_KEY, MODE_EMV_TRANSACTION);
				sendCommand(new DisplayText("01", "01", "Processing.... | Do not remove card"));
				controller.setCommand("Processing...");
				finishTransaction(dataMap);
			}
		} else if ( controller.getResponseCode().equals("3030") || controller.getResponseCode().equals("3038")) {
			// Response code 3030 or 3038 shows the card decline; a TC update is posted only when
			// the controller holds a transaction id other than 0.
			showMessage("Declined by card");
			if(controller.getTransactionId()!=null && !(controller.getTransactionId().equals("0")))
			handleFailure(dataMap);
		} else {
			// Every other outcome shows a decline, aborts the reader and starts the declined post
			// task.
			showMessage("Transaction Declined");
			abortTransaction();
			handleBackgroundThread1("declined");
		}

	}

	/**
	 * Pushes the map to the controller before posting, so the post sees this map's values.
	 */
	private void handleTransaction(final Map<String, String> dataMap, ConnectionManager.PostType type) {

		controller.updateTranscationMap(dataMap);
		controller.sendPost(type);
	}

	private void handleFailure(Map<String, String> dataMap) {
		dataMap.put("tcResult",RESULT_MSR);
		handleTransaction(dataMap, ConnectionManager.PostType.UPDATE_TC);
	}




	// Cardholder Verfication Method __{CVM}}
	private void handleCVM(Map<String, String> dataMap) {
		// tcResult is set to 1 before 9F34 is read; when 9F34 is missing the method stores that
		// value and does nothing else.
		dataMap.put("tcResult", RESULT_ONLINE_AUTH_REQUIRED);
		String result = dataMap.get("9F34");
		if (result != null) {
			// 9F34 is split into three bytes of two hex characters; only the first one picks the
			// branch. Paired values such as 1E and 5E differ only in the 0x40 bit.
			String controlByte = result.substring(0, 2);
			String conditionByte = result.substring(2, 4);
			String resultByte = result.substring(4, 6);

			// Response code 3038 also takes this branch, whatever the first byte is; the CVM value
			// is passed to the controller and the signatureRequired post task is started.
			if (controlByte.equals("1E") || controlByte.equals("5E") || controller.getResponseCode().equalsIgnoreCase("3038")) {
				showMessage("Transaction Approved | Please remove card");
				controller.setCvm(result);
				controller.updateTranscationMap(dataMap);
				controller.startPostTask("signatureRequired");
			} else if (controlByte.equals("1F") || controlByte.equals("5F") || controlByte.equals("3F")) {
				handleTransaction(dataMap, ConnectionManager.PostType.UPDATE_TC);
			} else if (controlByte.equals("01") || controlByte.equals("41")) {
				// These two pairs abort the reader before posting; the pairs that follow post
				// without aborting.
				abortTransaction();
				handleTransaction(dataMap, ConnectionManager.PostType.UPDATE_TC);
			} else if (controlByte.equals("02") || controlByte.equals("42")) { // online pin
				abortTransaction();
				handleTransaction(dataMap, ConnectionManager.PostType.UPDATE_TC);
			} else if (controlByte.equals("03") || controlByte.equals("43"))
				handleTransaction(dataMap, ConnectionManager.PostType.UPDATE_TC);
			else if (controlByte.equals("04") || controlByte.equals("44"))
				handleTransaction(dataMap, ConnectionManager.PostType.UPDATE_TC);
			else if (controlByte.equals("05") || controlByte.equals("45"))
				handleTransaction(dataMap, ConnectionManager.PostType.UPDATE_TC);
			else {
				// For an unmatched first byte, a processing code of 20 on the active type posts a
				// TC update; any other code shows the signature screen.
				if (controller.getActiveType().getPcode().equals("20")) {
					handleTransaction(dataMap, ConnectionManager.PostType.UPDATE_TC);
				} else {
					showSignature(dataMap);
				}
			}

		}
	}

	/**
	 * Aborts the reader and pushes the map before switching the controller to the signature
	 * screen, so the screen sees the final values.
	 */
	private void showSignature(Map<String,String> dataMap){
		abortTransaction();
		TRACE.i("inside showSignature-------------");
		controller.updateTranscationMap(dataMap);
		controller.screenSignatureScreen("EMV");
	}

	/**
	 * Order matters: Abort is queued while the stream is still open, then aborted is set and both
	 * streams are closed.
	 */
	protected void abortTransaction() {
		sendCommand(new Abort());
		aborted = true;
		close();
	}

	/**
	 * DFA101 is parsed as hex into a digit count; for example "04" gives four asterisks. A reply
	 * without DFA101 makes parseInt throw a NumberFormatException.
	 */
	private void handlePinEntryStatus(Map<String, String> dataMap) {

		String pinLength = dataMap.get("DFA101");

		if (dataMap.containsKey("C5") && dataMap.get("C5").equals("01")) {
		}

		String pin = "";

		int length = Integer.parseInt(pinLength, 16);

		for (int i = 0; i < length; i++) {
			pin += "*";
		}
		if (dataMap.get("DFA205") != null && pinLength.equals(KEYBOARD_ENTER)) {

		}
	}

	/**
	 * pinByPass is first set to 2, then replaced by responseId when type is 1; type 2 records the
	 * account choice instead. The map is then run through handleCardStatus, whose branch depends
	 * on awaitingOnlinePin and aborted at that moment.
	 */
	protected void onUserSelection(Map<String, String> dataMap, int type, String responseId) {

		printResponse(dataMap);
		dataMap.put(PINBYPASS,"2");

		if (type == 1)
			dataMap.put(PINBYPASS,responseId);

		if (type == 2)
			dataMap.put(ACCOUNT_SELECTION, responseId);

		handleCardStatus(dataMap);
	}

	protected void onIdle() {
	}

	/**
	 * Starts the pinFailure post task on the controller; used when the online PIN step returns no
	 * data or the reader reports SW1 9F with SW2 23 or 41.
	 */
	private void handleBackgroundThread() {
		controller.startPostTask("pinFailure");
	}

	private void handleBackgroundThread1(String scName) {
		controller.startPostTask(scName);
	}

	/**
	 * With an empty queue the previous command type is kept, so an extra reply is dispatched as
	 * the last type seen. The template is stored and printResponse extracts fields before the
	 * switch picks a handler.
	 */
	@Override
	public void onResponse(ResponseTemplate responseTemplate, Map<String, String> dataMap) {

		if (!commandList.isEmpty()) {
			currentCommandType = commandList.removeLast();
		}
		SolicitedType currentCommandType = getCurrentCommandType();
		lastSolicitedResponseTemplate = responseTemplate;

		printResponse(dataMap);



		switch (currentCommandType) {
			case P2PE_STATUS: {
				handleP2PEStatus(dataMap);
			}
			break;

			case STREAM_BINARY: {
			}
			break;

			case UPDATE_BINARY: {
			}
			break;

			case READ_BINARY: {
			}
			break;

			case SELECT_FILE: {
			}
			break;

			case PUT_DATA: {
			}
			break;

			case GET_DATA: {
			}
			break;

			case GET_CONFIGURATION: {
			}
			break;

			case GET_NUMERIC_DATA: {
			}
			break;

			case GET_SECURE_PAN: {
			}
			break;

			case CONFIGURE_IMAGE: {
			}
			break;

			case PRINT_TEXT: {
			}
			break;

			case PRINT_IMAGE: {
			}
			break;

			case DISPLAY_TEXT: {
			}
			break;

			case DISPLAY_IMAGE: {
			}
			break;

			case KEYBOARD_STATUS: {
			}
			break;

			// Setup chain: each of these replies sends the next command, so SystemClock leads to
			// ResetDevice, then BatteryStatus, P2PEStatus and CardStatus.
			case SYSTEM_CLOCK: {
				sendCommand(new ResetDevice("00"));
			}
			break;

			case RESET_DEVICE: {
				sendCommand(new BatteryStatus("00"));
			}
			break;

			// An Abort reply while aborted is set closes the streams; otherwise it restarts the
			// setup chain with SystemClock.
			case ABORT: {
				if (aborted) {
					close();
				}else {
					sendCommand(new SystemClock(true));
				}
			}
			break;

			// A null map means no PIN data came back, so the reader is aborted and the pinFailure
			// task starts; otherwise handleCardStatus merges the map parked before the request.
			case ONLINE_PIN: {
				controller.setCommand("Processing...");
				if (dataMap == null) {
					abortTransaction();
					handleBackgroundThread();
				} else{
					handleCardStatus(dataMap);
				}
			}
			break;
			case BATTERY_STATUS: {
				handleBatteryStatus(dataMap);
			}
			break;
			case START_TRANSACTION: {
				handleStartTransaction(dataMap);
			}
			break;

			case P2PE_INITIALISE: {
				handleP2PEInitialise(dataMap);
			}
			break;

			// The encrypted-data reply reuses handleStartTransaction, which merges the parked
			// online-authorisation map because isP2PEDataRequested is set.
			case P2PE_GET_ENCRYPTED_DATA: {
				handleStartTransaction(dataMap);
			}
			break;

			case CONTINUE_TRANSCTION: {
				handleTransactionResult(dataMap);
			}
			break;

			case CARD_STATUS: {
				handleCardStatus(dataMap);
			}
			break;

			default: {
				System.out.println("****default solicited switch****");
			}
			break;
		}

	}

	/**
	 * Unsolicited replies do not touch commandList, so they never use up the slot of a queued
	 * command.
	 */
	@Override
	public void onUnsolicitedResponse(UnSolicitedType unSolicitedType, Map<String, String> dataMap) {

		printResponse(dataMap);

		switch (unSolicitedType) {
			case CARD_STATUS: {
				handleCardStatus(dataMap);
			}
			break;
			case DEVICE_STATUS: {
				handleDeviceStatus(dataMap);
			}
			break;
			case KEYBOARD_STATUS: {
				handleKeyBoardStatus(dataMap);
			}
			break;
			case PIN_ENTRY_STATUS: {
				controller.setCommand("Enter PIN..");
				handlePinEntryStatus(dataMap);
			}
			break;
			case BATTERY_STATUS: {
			}
			break;

			default: {
				System.out.println("****default onUnsolicitedResponse switch****");
			}
			break;
		}
	}

	/**
	 * Initialise the tag name vs type hashmap
	 */
	private void initialiseTagNameMap() {

		// The same keys and names are written on every start, so calling start again leaves the
		// map unchanged.
		tagNameMap.put("48", "Card Status");
		tagNameMap.put("4F", "AID");
		tagNameMap.put("50", "Application Label");
		tagNameMap.put("57", "Track 2 Equivalent Data");
		tagNameMap.put("5A", "Application Primary Account Number (PAN)");
		tagNameMap.put("5F20", "Cardholder Name");
		tagNameMap.put("5F2D", "Language Preference");
		tagNameMap.put("5F24", "Application Expiration Date");
		tagNameMap.put("5F25", "Application Effective Date");
		tagNameMap.put("5F28", "Issuer Country Code");
		tagNameMap.put("5F2A", "Transaction Currency Code");
		tagNameMap.put("5F30", "Service Code");
		tagNameMap.put("5F34", "Application Primary Account Number (PAN) Sequence Number");
		tagNameMap.put("5F36", "Transaction Currency Exponent");
		tagNameMap.put("61", "Application Template");
		tagNameMap.put("63", "ICC ATR - Answer To Reset");
		tagNameMap.put("6F", "FCI Template");
		tagNameMap.put("70", "Read Record response");
		tagNameMap.put("71", "Issuer Script Template 1");
		tagNameMap.put("72", "Issuer Script Template 2");
		tagNameMap.put("77", "Response Message Template Format 2");
		tagNameMap.put("80", "Response Message Template Format 1");
		tagNameMap.put("81", "Amount, Authorised (Binary");
		tagNameMap.put("82", "Application Interchange Profile");
		tagNameMap.put("84", "DF Name");
		tagNameMap.put("86", "Issuer Script Command");
		tagNameMap.put("87", "Application Priority Indicator");
		tagNameMap.put("88", "SFI");
		tagNameMap.put("8A", "Authorisation Response Code");
		tagNameMap.put("8C", "Card Risk Management Data Object List 1 (CDOL1)");
		tagNameMap.put("8D", "Card Risk Management Data Object List 2 (CDOL2)");
		tagNameMap.put("8E", "Cardholder Verification Method (CVM) List");
		tagNameMap.put("8F", "Certification Authority Public Key Index");
		tagNameMap.put("90", "Issuer Public Key Certificate");
		tagNameMap.put("92", "Issuer Public Key Remainder");
		tagNameMap.put("93", "Signed Static Application Data");
		tagNameMap.put("94", "Application File Locator (AFL)");
		tagNameMap.put("95", "Terminal Verification Results");
		tagNameMap.put("97", "Transaction Certificate Data Object List (TDOL)");
		tagNameMap.put("98", "Transaction Certificate (TC) Hash Value");
		tagNameMap.put("9A", "Transaction Date");
		tagNameMap.put("9B", "Transaction Status Information");
		tagNameMap.put("9C", "Transaction Type");
		tagNameMap.put("9C00", "Transaction Information Status sale");
		tagNameMap.put("9C01", "Transaction Information Status cash");
		tagNameMap.put("9C09", "Transaction Information Status cashback");
		tagNameMap.put("9F01", "Acquirer Identifier");
		tagNameMap.put("9F02", "Amount, Authorised (Numeric)");
		tagNameMap.put("9F03", "Amount, Other (Numeric)");
		tagNameMap.put("9F04", "Amount, Other (Binary)");
		tagNameMap.put("9F05", "Application Discretionary Data");
		tagNameMap.put("9F06", "Application Identifier (AID) - terminal");
		tagNameMap.put("9F07", "Application Usage Control");
		tagNameMap.put("9F08", "ICC Application Version Number");
		tagNameMap.put("9F09", "Term Application Version Number");
		tagNameMap.put("9F0B", "Cardholder Name Extended");
		tagNameMap.put("9F0D", "Issuer Action Code - Default");
		tagNameMap.put("9F0E", "Issuer Action Code - Denial");
		tagNameMap.put("9F0F", "Issuer Action Code - Online");
		tagNameMap.put("9F10", "Issuer Application Data");
		tagNameMap.put("9F11", "Issuer Code Table Index");
		tagNameMap.put("9F12", "Application Preferred Name");
		tagNameMap.put("9F13", "Last Online Application Transaction Counter (ATC) Register");
		tagNameMap.put("9F14", "Lower Consecutive Offline Limit");
		tagNameMap.put("9F17", "Personal Identification Number (PIN) Try Counter");
		tagNameMap.put("9F18", "Identification of the Issuer Script");
		tagNameMap.put("9F1A", "Terminal Country Code");
		tagNameMap.put("9F1B", "Terminal Floor Limit");
		tagNameMap.put("9F1C", "Terminal ID");
		tagNameMap.put("9F1E", "Interface Device Serial Number");
		tagNameMap.put("9F1F", "Track 1 Discretionary Data");
		tagNameMap.put("9F20", "Track 2 Discretionary Data");
		tagNameMap.put("9F23", "Upper Consecutive Offline Limit");
		tagNameMap.put("9F26", "Application Cryptogram");
		tagNameMap.put("9F27", "Cryptogram Information Data");
		tagNameMap.put("9F2D", "ICC PIN Encipherment Public Key Certificate");
		tagNameMap.put("9F2E", "ICC PIN Encipherment Public Key Exponent");
		tagNameMap.put("9F2F", "ICC PIN Encipherment Public Key Remainder");
		tagNameMap.put("9F32", "Issuer Public Key Exponent");
		tagNameMap.put("9F33", "Terminal Capabilities");
		tagNameMap.put("9F34", "Cardholder Verification Method (CVM) Results");
		tagNameMap.put("9F35", "Terminal Type");
		tagNameMap.put("9F36", "Application Transaction Counter (ATC)");
		tagNameMap.put("9F37", "Unpredictable Number");
		tagNameMap.put("9F38", "Processing Options Data Object List (PDOL)");
		tagNameMap.put("9F3B", "Application Reference Currency");
		tagNameMap.put("9F40", "Terminal Capabilities Add'l");
		tagNameMap.put("9F41", "Transaction Sequence Counter");
		tagNameMap.put("9F42", "Application Currency Code");
		tagNameMap.put("9F43", "Application Reference Currency Exponent");
		tagNameMap.put("9F44", "Application Currency Exponent");
		tagNameMap.put("9F46", "ICC Public Key Certificate");
		tagNameMap.put("9F47", "ICC Public Key Exponent");
		tagNameMap.put("9F48", "ICC Public Key Remainder");
		tagNameMap.put("9F49", "Dynamic Data Authentication Data Object List (DDOL)");
		tagNameMap.put("9F4A", "Static Data Authentication Tag List");
		tagNameMap.put("9F4B", "Signed Dynamic Application Data");
		tagNameMap.put("9F4C", "ICC Dynamic Number");
		tagNameMap.put("9F5B", "Issuer Script Results");
		tagNameMap.put("A5", "FCI Proprietary Template");
		tagNameMap.put("BF0C", "File Control Information (FCI) Issuer Discretionary Data");
		tagNameMap.put("C0", "Decision");
		tagNameMap.put("C2", "Acquirer Index");
		tagNameMap.put("C3", "Status Code");
		tagNameMap.put("C4", "Status Text");
		tagNameMap.put("C5", "PIN Retry Counter");
		tagNameMap.put("DF0D", "Identifier");
		tagNameMap.put("DF28", "Cardholder Verification Status");
		tagNameMap.put("DF7F", "Version");
		tagNameMap.put("E0", "Command Data");
		tagNameMap.put("E1", "Response Data");
		tagNameMap.put("E2", "Decision Required");
		tagNameMap.put("E3", "Transaction Approved");
		tagNameMap.put("E4", "Online Authorisation Required");
		tagNameMap.put("E5", "Transaction Declined");
		tagNameMap.put("E6", "Terminal Status Changed");
		tagNameMap.put("ED", "Configuration Information");
		tagNameMap.put("EF", "Software Information");
		tagNameMap.put("FF0D", "Terminal Action Code DEFAULT");
		tagNameMap.put("FF0E", "Terminal Action Code DENIAL");
		tagNameMap.put("FF0F", "Terminal Action Code ONLINE");
		tagNameMap.put("DFA101", "PIN Digit Length");
		tagNameMap.put("DFA201", "PIN Digit Status");
		tagNameMap.put("DFA202", "PIN Entry Status");
		tagNameMap.put("DFA203", "Configure TRM Stage");
		tagNameMap.put("DFA204", "Configure Application Selection");
		tagNameMap.put("DFA205", "Keyboard Data");
		tagNameMap.put("DFA206", "Secure Prompt");
		tagNameMap.put("DFA207", "Number Format");
		tagNameMap.put("DFA208", "Numeric Data");
		tagNameMap.put("DFA209", "Battery Data");
		tagNameMap.put("DFA301", "Stream Offset");
		tagNameMap.put("DFA302", "Stream Size");
		tagNameMap.put("DFA303", "Stream timeout");
		tagNameMap.put("DFA304", "File md5sum");
		tagNameMap.put("DFAE01", "P2PE Status");
		tagNameMap.put("DFAE02", "SRED Data");
		tagNameMap.put("DFAE03", "SRED KSN");
		tagNameMap.put("DFAE04", "Online PIN Data");
		tagNameMap.put("DFAE05", "Online PIN KSN");
		tagNameMap.put("DFAE22", "Masked Track 2");
		tagNameMap.put("DFAE57", "ICC Masked Track 2");
		tagNameMap.put("DFAE5A", "Masked PAN");
		tagNameMap.put("DFDF00", "Transaction Info Status bits");
		tagNameMap.put("DFDF01", "Revoked certificates list");
		tagNameMap.put("DFDF02", "Online DOL");
		tagNameMap.put("DFDF03", "Referral DOL");
		tagNameMap.put("DFDF04", "ARPC DOL");
		tagNameMap.put("DFDF05", "Reversal DOL");
		tagNameMap.put("DFDF06", "AuthResponse DO");
		tagNameMap.put("DFDF09", "PSE Directory");
		tagNameMap.put("DFDF10", "Threshold Value for Biased Random Selection");
		tagNameMap.put("DFDF11", "Target Percentage for Biased Random Selection");
		tagNameMap.put("DFDF12", "Maximum Target Percentage for Biased Random Selection");
		tagNameMap.put("DFDF13", "Default CVM");
		tagNameMap.put("DFDF16", "Issuer script size limit");
		tagNameMap.put("DFDF17", "Log DOL");
		tagNameMap.put("E001", "Partial AID Selection Allowed");

	}

    /**
     * Tags extracted by printResponse, indexed as 0 for 9B, 1 for 9F34 and 2 for DFAE5A; as an
     * instance field initialiser it is set before the constructor body runs, so it is ready before
     * any reply.
     */
    private String rFields[] = new String[] { "9B", "9F34", "DFAE5A" };

}
