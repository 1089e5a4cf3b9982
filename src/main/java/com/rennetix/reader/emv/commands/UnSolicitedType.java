/*
 * Kinds of message the reader sends unasked, handed to OnResponseListener.onUnsolicitedResponse.
 */
package com.rennetix.reader.emv.commands;

public enum UnSolicitedType {
	CARD_STATUS, DEVICE_STATUS, KEYBOARD_STATUS, PIN_ENTRY_STATUS, BATTERY_STATUS
}
