package mpos.sdk.lib.interfaces;

/**
 * Replies of the reader, as CommonLib.onDataReceived hands them out. String arguments are never
 * null: a field the reply lacks is "".
 */
public interface CommandListener {

	/**
	 * The status of a reply that failed or whose action has no callback of its own ("00" gives 0),
	 * or CommonLib.STATUS_TIMEOUT when none came; action names the command asked.
	 */
	void onTerminalStatus(int status, String action);

	void onGetPIN(String pinBlock);

	void onGetTerminalVersion(String version);

	void onGetDeviceSN(String sn);

	void onGetDeviceBattery(int level, String voltage);

	void onGetDeviceSleepTime(int minutes);

	void onICCardStatus(int status, String tlv);

	void onICCardPowerOn(String atr);

	void onICCardAccess(String response);

	/**
	 * status is the reply's status ("00"), then the three tracks as read.
	 */
	void onGetMagCardData(String status, String track1, String track2, String track3);

	void onGetCardInfo(String cardInfo, String name, String pan, String expiryDate);

	void onTransactionAid(String[] aids);

	void onTransactionRequestDisplay(int code, String message);

	void onTransactionPinEnter();

	void onTransactionRequestCheckServerConnectivity();

	void onTransactionRequestPin();

	void onTransactionBatchData(String tlv);

	void onTransactionRequestOnlineProcess(String tlv);

	void onTransactionResult(int result, String tlv);

	void onTransactionLogGetCount(int count);

	void onTransactionLogGet(String tlv);
}
