package com.pelvotix.diamonddash.payment;

/**
 * Texts for the result codes that PaymentTools.getGoogleResponseDesc describes.
 */
public class PaymentConsts {

	/**
	 * The module's own codes, -1000 and below, indexed by -(code + 1000).
	 */
	public static final String[] RESPONSE_MESSAGES = {
		"-1000: Error",
		"-1001: Remote exception during operation",
		"-1002: Bad response received",
		"-1003: Error",
		"-1004: Error",
		"-1005: Error",
		"-1006: Error",
		"-1007: Error",
		"-1008: Unknown error"
	};

	/**
	 * The store's billing response codes, indexed by the code.
	 */
	public static final String[] PURCHASE_MESSAGES = {
		"0: OK",
		"1: User cancelled",
		"2: Service unavailable",
		"3: Billing unavailable",
		"4: Item unavailable",
		"5: Developer error",
		"6: Error",
		"7: Item already owned",
		"8: Item not owned"
	};
}
