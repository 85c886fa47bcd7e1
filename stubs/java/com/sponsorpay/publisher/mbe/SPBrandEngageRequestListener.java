// Stand-in for the SponsorPay (Fyber) SDK's SPBrandEngageRequestListener: the answer to a video
// offer request.
package com.sponsorpay.publisher.mbe;

import android.content.Intent;

public interface SPBrandEngageRequestListener {
	void onSPBrandEngageOffersAvailable(Intent intent);
	void onSPBrandEngageOffersNotAvailable();
	void onSPBrandEngageError(String errorMessage);
}
