/*
 * Shows a non-cancelable alert on creation asking the user to reinstall the game, with one button
 * that opens the game's store page. onCreate stores the application context in the static field
 * before building the dialog, and the click listener reads that field to look up the package name
 * and start the store activity. The Runnable run method has an empty body.
 */
package com.pelvotix.diamonddash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class LogJNICrashActivity extends Activity implements Runnable {
	/**
	 * Assigned in onCreate; the button listener depends on it, so it is only valid after the
	 * activity has been created.
	 */
	public static Context context = null;
	Handler mUpdateHandler = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_crash_window);
        context =  getApplicationContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("There was a problem updating Diamond Dash on your handset. Please uninstall and reinstall Diamond Dash in Google Play to solve the problem.")
		       .setCancelable(false)
		       .setPositiveButton("Go to Google Play", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		       		String packageName;
		       		// If the package lookup throws, the click returns without opening anything.
		       		try {
		       		    PackageManager packageManager = context.getPackageManager();
		       		    PackageInfo info = packageManager.getPackageInfo(context
		       		            .getPackageName(), 0);
		       		    packageName = info.packageName;
		       		} catch (Exception e) {
						//Should never happen, but fail gracefully anyways.
						return;
		       		}
		           	Log.d("LogJNICrashActivity", "PackageName: " + packageName);
		           	String result = "market://details?id=" + packageName;
		           	final Uri marketUri = Uri.parse(result);
		           	final Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
		           	// Needed because the activity is started from the application context rather
		           	// than from an Activity, and Android requires a new task in that case.
		           	marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           	context.startActivity(marketIntent);
		           }
		       })
		       ;
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void run() {
		
	}
}
