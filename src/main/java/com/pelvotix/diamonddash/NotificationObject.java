/*
 * Pairs a receiver's context and intent so both can travel as one AsyncTask parameter.
 */
package com.pelvotix.diamonddash;

import android.content.Context;
import android.content.Intent;

public class NotificationObject{
	private Context context;
	private Intent intent;

	public Intent getIntent() {
		return intent;
	}

	public Context getContext() {
		return context;
	}

	public NotificationObject(Context context, Intent intent) {
		super();
		this.context = context;
		this.intent = intent;
	}
}
