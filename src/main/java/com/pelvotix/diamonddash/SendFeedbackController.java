/*
 * Opens a chooser for composing an email to the given address with a prefilled subject and body,
 * titled with the app's name and started from the activity context.
 */
package com.pelvotix.diamonddash;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class SendFeedbackController {
	
	public static void onFeedbackButtonTapped(String to, String subject, String message) {
			Log.i("DiamondDash", "onFeedbackButtonTapped");
			Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",to, null));
    		email.putExtra(Intent.EXTRA_SUBJECT, subject);
        	email.putExtra(Intent.EXTRA_TEXT, message.replace('\\', '\n'));  // backslashes mark line breaks

        	DiamondDashMain.getActivityContext().startActivity(Intent.createChooser(email, DiamondDashMain.getActivityContext().getResources().getString(R.string.app_name)));
	}
}
