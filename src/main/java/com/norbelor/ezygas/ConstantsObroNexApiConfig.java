package com.norbelor.ezygas;

import com.obronex.sdk.EzeConstants;

/**
 * Fixed settings for the Obronex SDK. As interface fields they are implicitly public, static and
 * final.
 */
public interface ConstantsObroNexApiConfig {

	/**
	 * The app mode - OBRONEX_PROD - production mode
	 */
	public static final EzeConstants.AppMode appMode =EzeConstants.AppMode.OBRONEX_PROD;

	/**
	 * The currency code as per ISO-4217.
	 */
	public static final String currencyCode = "INR";

	/**
	 * The merchant name
	 */
	public static final String merchantName = "EZY GAS";

	/**
	 * The auth mode.
	 * 
	 * OBRONEX_LOGIN_BYPASS - No password required for login.
	 */
	public static final EzeConstants.LoginAuthMode authMode = EzeConstants.LoginAuthMode.OBRONEX_LOGIN_BYPASS;

	/**
	 * The preferred channel.
	 */
	public static final EzeConstants.CommunicationChannel preferredChannel = EzeConstants.CommunicationChannel.NONE;

	/**
	 * signature capture flag
	 */
	public static final boolean captureSignature = true;
	
	

}
