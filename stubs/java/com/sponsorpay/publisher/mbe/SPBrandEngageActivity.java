// Stand-in for the SponsorPay (Fyber) SDK's video offer activity: it plays the offer, then closes
// with RESULT_OK and the extra "ENGAGEMENT_STATUS" ("CLOSE_FINISHED" by default; a test may set
// status to "CLOSE_ABORTED" or "ERROR").
package com.sponsorpay.publisher.mbe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SPBrandEngageActivity extends Activity {
	public static String status = "CLOSE_FINISHED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", status));
		finish();
	}
}
