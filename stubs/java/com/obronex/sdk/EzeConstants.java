// Stand-in for the outside Obronex payment-terminal SDK: its configuration constants.
package com.obronex.sdk;

public class EzeConstants {
	public enum AppMode { OBRONEX_DEMO, OBRONEX_QA, OBRONEX_PROD, OBRONEX_UAT, OBRONEX_DEBUG }

	public enum LoginAuthMode { OBRONEX_LOGIN_CUSTOM, OBRONEX_LOGIN_BYPASS }

	public enum CommunicationChannel { MOCK, NONE, USBA, BT }
}
