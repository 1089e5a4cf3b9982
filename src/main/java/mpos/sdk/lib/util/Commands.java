package mpos.sdk.lib.util;

/**
 * The reader's command table. BASIC entries are "command;expected reply;action", EMV entries are
 * "command;action". A command is hex played or sent as it is, after "II" (an index or type) and
 * "CT" (the connectivity flag) are replaced and a payload, if any, is appended. CommonLib hands a
 * reply to the CommandListener callback of the action it answers.
 */
public class Commands {

	public static final String[] BASIC_COPMMANDS = {
			";;Init",
			";;TerminalVersion",
			";;MagCard",
			";;ICCardStatus",
			";;ICCardPowerOn",
			";;ICCardPowerOff",
			";;ICCardAccess",
			";;GetPIN",
			"II;;DeviceInfo", // action set per type: SerialNumber, BatteryLevel, SleepTimer
			";;SetDeviceInfo" };

	public static final String[] EMV_COPMMANDS = {
			";Transaction", // not sent by AudioLib
			";CardInfo",
			";TransactionCancel",
			";TransactionStart",
			"II;TransactionSelectAid",
			";TransactionPinEntry",
			"CT;TransactionServerConnectivity",
			";TransactionOnlineProcessResult",
			";TransactionLogReset",
			";TransactionLogGetCount",
			"II;TransactionLogGet",
			";GetTagsFromICCard" };
}
