// Stand-in for the MoPub SDK's MoPubErrorCode: why an interstitial load failed.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL,
	NETWORK_FAILURE,
	INTERNAL_ERROR
}
