/*
 * Shows a URL in a title-less dialog of a fixed pixel size and tracks it in one static field
 * shared by all instances. Opening a page first dismisses any page already shown. Both showing and
 * removal run on the UI thread, which keeps every access to that field on one thread.
 */
package com.pelvotix.diamonddash;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The FAQ page: a web view shown in a dialog of the given size. One page is shown at a time;
 * removeWebView closes it.
 */
public class DdWebView {
	private static Dialog sDialog = null;

	private final Activity mActivity;

	public DdWebView(Activity activity) {
		mActivity = activity;
	}

	public static void showWebViewInDialog(final Activity activity, final String url, final int x, final int y, final int width, final int height) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				closeDialog();
				WebView webView = new WebView(activity);
				webView.setWebViewClient(new WebViewClient());
				webView.loadUrl(url);

				Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(webView, new ViewGroup.LayoutParams(width, height));
				dialog.show();
				// The window itself is sized after show so the dialog takes width by height, not
				// just its content view.
				dialog.getWindow().setLayout(width, height);
				sDialog = dialog;
			}
		});
	}

	public void removeWebView() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				closeDialog();
			}
		});
	}

	private static void closeDialog() {
		if (sDialog != null) {
			sDialog.dismiss();
			sDialog = null;
		}
	}
}
