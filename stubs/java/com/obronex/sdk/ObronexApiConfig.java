// Stand-in for the outside Obronex payment-terminal SDK (its merchant settings).
package com.obronex.sdk;

public class ObronexApiConfig {
	final String merchantName;
	final String currencyCode;

	public ObronexApiConfig(EzeConstants.LoginAuthMode authMode, String appKey, String merchantName,
			String currencyCode, EzeConstants.AppMode appMode, boolean captureSignature,
			EzeConstants.CommunicationChannel preferredChannel) {
		this.merchantName = merchantName;
		this.currencyCode = currencyCode;
	}
}
