package com.rennetix.lib;

/** Card scheme from the card number: 1 VISA, 2 MASTERCARD, 3 AMEX, 0 other. */
public class CardType {

	public static int getCardID(String pan) {
		if (pan == null || !pan.matches("\\d{2}.*")) {
			return 0;
		}
		int two = Integer.parseInt(pan.substring(0, 2));
		if (pan.startsWith("4")) {
			return 1;
		} else if ((two >= 51 && two <= 55) || (two >= 22 && two <= 27)) {
			return 2;
		} else if (two == 34 || two == 37) {
			return 3;
		}
		return 0;
	}
}
