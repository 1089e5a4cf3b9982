/*
 * Receives reader replies: solicited ones with their response template, unsolicited ones with
 * their type, each carrying a string data map.
 */
package com.rennetix.reader.emv.commands;

import com.rennetix.reader.emv.ResponseTemplate;

import java.util.Map;

public interface OnResponseListener {

	void onResponse(ResponseTemplate responseTemplate, Map<String, String> dataMap);

	void onUnsolicitedResponse(UnSolicitedType unSolicitedType, Map<String, String> dataMap);
}
