// Stand-in for the SponsorPay (Fyber) SDK's SponsorPayPublisher: a video offer request answers
// its SPBrandEngageRequestListener on the main looper with the offer's activity (filled by
// default). A test may set fill to false for no offer, or error to a message for an error.
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.publisher.mbe.SPBrandEngageActivity;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;
import java.util.Map;

public class SponsorPayPublisher {
	public static boolean fill = true;
	public static String error = null;

	public static void getIntentForMBEActivity(String credentialsToken, Activity activity,
			final SPBrandEngageRequestListener listener, String currencyName,
			Map<String, String> customParameters, Object currencyListener) {
		final boolean filled = fill;
		final String message = error;
		final Intent intent = new Intent(activity, SPBrandEngageActivity.class)
				.putExtra("credentials", credentialsToken);
		if (customParameters != null) {
			intent.putExtra("parameters", new HashMap<String, String>(customParameters));
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (message != null) {
					listener.onSPBrandEngageError(message);
				} else if (filled) {
					listener.onSPBrandEngageOffersAvailable(intent);
				} else {
					listener.onSPBrandEngageOffersNotAvailable();
				}
			}
		});
	}
}
