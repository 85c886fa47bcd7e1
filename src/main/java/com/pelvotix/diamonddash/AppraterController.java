/*
 * Shows a rate-this-app dialog with caller-supplied texts and a store link for the installed
 * package. The static entry point checks that the root activity is not finishing and posts a
 * runnable to its UI thread, where the dialog is built. The link uses the Amazon store when the
 * vendor is Amazon and a market URI otherwise. OK and Never both store a flag in the native user
 * defaults, while Later only closes the dialog.
 */
package com.pelvotix.diamonddash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

public class AppraterController
{
	private static final String TAG = "AppraterController";

	/**
	 * The five strings are copied into the runnable, so the dialog shows the values from the time
	 * of the call.
	 */
	@SuppressWarnings("unused")
	public static void postRateThisApp(String rateThisAppHeader, String RateThisAppText, String RateAppOkButton, String RateAppCancelButton, String RateAppLaterButton)
	{
		Activity diamondDashActivity = DiamondDashMain.getRootActivity();
		// While the activity is finishing the request is dropped, not queued for later.
		if(!diamondDashActivity.isFinishing())
		{
			diamondDashActivity.runOnUiThread(new AppraterRunnable(rateThisAppHeader, RateThisAppText, RateAppOkButton, RateAppCancelButton, RateAppLaterButton));
		}
	}

	private static class AppraterRunnable implements Runnable
	{
		private String mRateThisAppHeader;
		private String mRateThisAppText;
		private String mRateAppOkButton;
		private String mRateAppCancelButton;
		private String mRateAppLaterButton;

		public AppraterRunnable( String rateThisAppHeader, String RateThisAppText, String RateAppOkButton, String RateAppCancelButton, String RateAppLaterButton ) {
			this.mRateThisAppHeader = rateThisAppHeader;
			this.mRateThisAppText = RateThisAppText;
			this.mRateAppOkButton = RateAppOkButton;
			this.mRateAppCancelButton = RateAppCancelButton;
			this.mRateAppLaterButton = RateAppLaterButton;
		}

		@Override
		public void run()
		{
			Context context = DiamondDashMain.getActivityContext();
			AlertDialog.Builder builderInvite = new AlertDialog.Builder(context);
			
			String url;
			// Any failure reading package info, including a missing label resource, ends run
			// without showing a dialog.
			try
			{
				PackageManager manager = context.getPackageManager();
				PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
				url = info.packageName;
				
				context.getResources().getString(info.applicationInfo.labelRes);
			}
			catch (Exception e)
			{
				return;
			}
			
			Log.d("Appirater", "PackageName: " + url);
			// The package name is appended either to an Amazon store page prefix or to a market
			// details URI, and the result becomes the link opened by OK.
			if(DiamondDashMain.getVendor() == DiamondDashMain.Vendor.AMAZON)
				url = "http://www.amazon.com/gp/mas/dl/android?p=" + url;
			else
				url = "market://details?id=" + url;
			Log.i(TAG, "Url to link for rating: " + url);
			
			builderInvite.setTitle(this.mRateThisAppHeader);
			builderInvite.setMessage(this.mRateThisAppText);
			final String buttonOK = this.mRateAppOkButton;
			final String buttonLater = this.mRateAppLaterButton;
			final String buttonNever = this.mRateAppCancelButton;
			final String storeUrl = url;
			
			builderInvite.setPositiveButton(buttonOK,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Same key as CCUserDefault.UD_RATE_APP_SHOW_CANCEL; it is written
							// before the store opens, so it is stored even when no app handles the
							// link.
							CCUserDefault.setBooleanForKey("RATE_APP_SHOW_CANCEL", true);
							Uri uri = Uri.parse(storeUrl);
							Intent intent = new Intent("android.intent.action.VIEW", uri);
							try
							{
								context.startActivity(intent);
							}
							catch (ActivityNotFoundException e)
							{
								// No app on the device opens the store link: the dialog only closes.
							}
							dialog.dismiss();
						}
					})
					.setNeutralButton(buttonLater,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							})
							.setNegativeButton(buttonNever,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int id)
										{
											// Never records the same flag as OK but opens nothing.
											CCUserDefault.setBooleanForKey("RATE_APP_SHOW_CANCEL", true);
											dialog.cancel();
										}
									});
			
			AlertDialog alertDialog = builderInvite.create();
			alertDialog.show();
		}
	};
}
