package com.pelvotix.diamonddash.payment;

/**
 * An owned purchase waiting to be handed to native code: the store's purchase data and its
 * signature.
 */
public class PendingRequest {

	private final String mData;
	private final String mSignature;

	public PendingRequest(String purchaseData, String signature) {
		mData = purchaseData;
		mSignature = signature;
	}

	public String getData() {
		return mData;
	}

	public String getSignature() {
		return mSignature;
	}
}
