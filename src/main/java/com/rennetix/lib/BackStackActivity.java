/*
 * Five plain constants whose names also appear in ActivityType.
 */
package com.rennetix.lib;

public enum BackStackActivity {
	SALE, CASH, CHEQUE, CBWP, PWCB
}
