/*
 * Tracks whether the internet can actually be reached by combining the system's view of the active
 * network with a repeating HTTP probe, and tells native game code when that state changes.
 * startHttpRequesting posts a runnable that cancels any probe still running, then either launches
 * an AsyncTask probe (when a network is connected) or schedules itself again 30 s later. When a
 * probe finishes, its result callback schedules the next run 30 s out and passes the result to
 * notifyNativeCodeIfNeeded. That method flips the static success flag only on a change and posts
 * the native callback to the Cocos GL thread. Connectivity broadcasts also trigger that callback,
 * but only for instances built with the boolean constructor.
 */
package com.pelvotix.diamonddash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class Reachability extends BroadcastReceiver
{
	private static final String TAG = "Reachability";
	
	// reschedule delay after a failed HTTP request, in millisec
	private final static int THREAD_SLEEPTIME_IF_OFFLINE = 10000;
	
	// reschedule http requests in 30 sec
	private final static int THREAD_DEFAULT_SLEEPTIME = 30000;
	
	// http timeout in millisec
	private final static int HTTP_TIMEOUT = 3000;
	
	// http URL
	private final static String HTTP_ADDRESS = "http://www.google.com/";

	/**
	 * Indicates if last HTTP request was successful or not.
	 * Note: if you doubt network accessibility, prefer checking this
	 * variable rather than "isNetworkAccessable()" method.
	 */
	private static boolean mHttpRequestSuccess = false;
	
	private IntentFilter mIntentFilter = null;
	
	private boolean mWasLaunchedFromApp = false;
	
	/**
	 * Created with the constructing thread's Looper, so the object must be built on a thread that
	 * has one; every run of the probe runnable and every reschedule happens on that thread.
	 */
	private Handler mHttpHandler = new Handler();
	
	/**
	 * Non-null only while a probe task is in flight; the result callback clears it, and the
	 * runnable cancels whatever it still points to.
	 */
	private HttpRequestAsyncTask mHttpAsyncTask = null;
	private HttpRequestRunnable mHttpRequestRunnable = new HttpRequestRunnable();
	

	/**
	 * Implemented in native code; every call in this class is posted to the Cocos GL thread rather
	 * than made on the calling thread.
	 */
	public static native void notifyNativeCodeForReachabilityChanges();
	
	
	public Reachability() {
		DiamondDashMain.RemoteLog("connectivity", "Constructing Reachability");
		
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		DiamondDashMain.RemoteLog("connectivity", "Constructed Reachability");
	}
	
	/**
	 * Constructor used only from DiamondDash (NOT from receiver)
	 * @param wasLaunchedFromApp
	 */
	public Reachability(boolean wasLaunchedFromApp) {
		// Delegates so the intent filter for connectivity changes is built the same way as for the
		// no-argument constructor.
		this();
		
		mWasLaunchedFromApp = true;
		DiamondDashMain.RemoteLog("connectivity", "Constructed Reachability with mWasLaunchedFromApp=true");
	}
	
	/**
	 * Starts HTTP request handler thread.
	 */
	public void startHttpRequesting() {
		DiamondDashMain.RemoteLog("connectivity", "Starting HTTP requesting");
		mHttpHandler.post(mHttpRequestRunnable);
	}
	
	/**
	 * Stops HTTP request handler thread.
	 */
	public void stopHttpRequesting() {
		DiamondDashMain.RemoteLog("connectivity", "Stopping HTTP requesting");
		// Removes only the runnable most recently stored in the field, which is the one a
		// reschedule would have left pending.
		if (mHttpRequestRunnable != null)
			mHttpHandler.removeCallbacks(mHttpRequestRunnable);
		
		// A cancelled AsyncTask does not get onPostExecute, so the cycle is not rescheduled and no
		// transition is reported.
		if (mHttpAsyncTask != null)
			mHttpAsyncTask.cancel(true);
	}
	
	private void start30secDelayedHttpRequestHandler() {
		DiamondDashMain.RemoteLog("connectivity", "Starting delayed http request handler (30s)");
		// A fresh instance per reschedule means removeCallbacks(this) inside the old runnable
		// cannot drop the run just queued here.
		mHttpRequestRunnable = new HttpRequestRunnable();
		mHttpHandler.postDelayed(mHttpRequestRunnable, THREAD_DEFAULT_SLEEPTIME);
	}
	

	/**
	 * Acts only on a change. Previous false and new true sets the flag, runs a vendor-specific
	 * setup for one vendor value and notifies native code; true then false clears the flag and
	 * notifies. Equal values do nothing, and at most one branch runs per call.
	 */
	private void notifyNativeCodeIfNeeded(boolean httpRequestSuccess) {
		DiamondDashMain.RemoteLog("connectivity", "notifyNativeCodeIfNeeded: httpRequestSuccess=" + httpRequestSuccess + "; mHttpRequestSuccess=" + mHttpRequestSuccess);
		if (httpRequestSuccess && !mHttpRequestSuccess) {
			DiamondDashMain.RemoteLog("connectivity", "notifyNativeCodeIfNeeded: mHttpRequestSuccess=true");
			mHttpRequestSuccess = true;
			
			if (DiamondDashMain.getVendor() == DiamondDashMain.Vendor.AMAZON) {
				AmazonGameCircleController.setup();
			}
			
			DiamondDashMain.RemoteLog("connectivity", "notifyNativeCodeIfNeeded: going to notify native code");
			DiamondDashMain.runOnCocosGLThread(new Runnable() {				
				@Override
				public void run() {
					DiamondDashMain.RemoteLog("connectivity", "notifyNativeCodeIfNeeded: notifying native code...");
					notifyNativeCodeForReachabilityChanges();
				}
			});
		}
		
		if (!httpRequestSuccess && mHttpRequestSuccess) {
			DiamondDashMain.RemoteLog("connectivity", "notifyNativeCodeIfNeeded: mHttpRequestSuccess=FALSE");
			mHttpRequestSuccess = false;
			
			DiamondDashMain.RemoteLog("connectivity", "notifyNativeCodeIfNeeded: going to notify native code");
			DiamondDashMain.runOnCocosGLThread(new Runnable() {				
				@Override
				public void run() {
					DiamondDashMain.RemoteLog("connectivity", "notifyNativeCodeIfNeeded: notifying native code...");
					notifyNativeCodeForReachabilityChanges();
				}
			});
		}
	}

	/**
	 * @return IntentFilter object needed for BroadcastReceiver
	 */
	public IntentFilter getIntentFilter()
	{
		return mIntentFilter;
	}
	
	/**
	 * @return if network is available
	 */
	public static boolean isNetworkAvailable() {
		boolean networkAccesible = isNetworkAccessable();
		// Both conditions must hold: a connected Wi-Fi network whose last probe failed gives
		// false, and so does every call before the first successful probe, because the flag starts
		// false.
		boolean reachable = networkAccesible && mHttpRequestSuccess;
		
		DiamondDashMain.RemoteLog("connectivity", "isNetworkAvailable: networkAccesible=" + networkAccesible + "; mHttpRequestSuccess=" + mHttpRequestSuccess);
		return reachable;
	}
	
	private static boolean isNetworkAccessable() {
		ConnectivityManager cm = (ConnectivityManager)DiamondDashMain.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		
		if (netInfo != null) {
			DiamondDashMain.RemoteLog("connectivity", "isNetworkAccessable: isAvailable=" + netInfo.isAvailable() + "; connected=" + netInfo.isConnected());
		} else {
			DiamondDashMain.RemoteLog("connectivity", "isNetworkAccessable: netInfo IS NULL");
		}
		
		// A null NetworkInfo means there is no active network, which counts as not accessible.
		return (netInfo != null && netInfo.isAvailable() && netInfo.isConnected());
	}
	
	/**
	 * @return true if Wi-Fi connection is available.
	 */
	public static boolean isUsingWifiNetwork() {		
		boolean result = false;
		
		ConnectivityManager cm = (ConnectivityManager)DiamondDashMain.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Queries the Wi-Fi network by type rather than the active network, so the result does not
		// depend on which network the system treats as active.
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
			result = true;
		}
		
		DiamondDashMain.RemoteLog("connectivity", "isUsingWifiNetwork: " + result);
		return result;
	}
	
	/**
	 * @return true if using mobile network
	 */
	public static boolean isUsingMobileNetwork() {		
		boolean result = false;
		
		ConnectivityManager cm = (ConnectivityManager)DiamondDashMain.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
			result = true;
		}
		
		DiamondDashMain.RemoteLog("connectivity", "isUsingMobileNetwork: " + result);
		return result;
	}
	
	/**
	 * doInBackground runs on a worker thread and returns whether the probe got HTTP 200;
	 * onPostExecute runs back on the main thread, where the shared fields are updated.
	 */
	private class HttpRequestAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			
			try
	        {
				DiamondDashMain.RemoteLog("connectivity", "HttpRequestAsyncTask: Creating URL: " + HTTP_ADDRESS);
	            // A "reachability.url" system property, when set, replaces the built-in address.
	            URL url = new URL(System.getProperty("reachability.url", HTTP_ADDRESS));
	 
	            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
	 
	            // Connecting and reading are each bounded at 3 s.
	            urlc.setConnectTimeout(HTTP_TIMEOUT);
	            urlc.setReadTimeout(HTTP_TIMEOUT);
	            
	            DiamondDashMain.RemoteLog("connectivity", "HttpRequestAsyncTask: Connecting...");
	            urlc.connect();
	            
	            DiamondDashMain.RemoteLog("connectivity", "HttpRequestAsyncTask: Response code: " + urlc.getResponseCode());
	 
	            // Only 200 counts as success; any other status code leaves the result false.
	            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK)
	            {
	                result = true;
	            }
	            urlc.disconnect();
	        } catch (Exception e) {
	        	Log.d(TAG, "Google request failed: ");
				DiamondDashMain.RemoteLog("connectivity", "HttpRequestAsyncTask: Failed! " + DiamondDashMain.coalesce(new String[] {e.getMessage(), "unknown reason"}));
				e.printStackTrace();
	        }
			
			return result;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
		@Override
		protected void onPostExecute(Boolean httpRequestSuccess) {
			DiamondDashMain.RemoteLog("connectivity", "HttpRequestAsyncTask: onPostExecute");
			// Cleared so the next run of the runnable does not try to cancel a task that has
			// already finished.
			mHttpAsyncTask = null;
			
			// Rescheduling happens here (or in the runnable when it finds no network), so a task that
			// gets cancelled schedules nothing further.
			start30secDelayedHttpRequestHandler();
			notifyNativeCodeIfNeeded(httpRequestSuccess);
		}
	}
	
	private class HttpRequestRunnable implements Runnable
	{
		
		@Override
		public void run() {
			DiamondDashMain.RemoteLog("connectivity", "HttpRequestRunnable: Running");
			
			// If we have other http task running, just cancel it.
			if (mHttpAsyncTask != null) {
				DiamondDashMain.RemoteLog("connectivity", "HttpRequestRunnable: Canceling task");
				mHttpAsyncTask.cancel(true);
			}
			
			// If we have an access to a network then we go for it.
			if (isNetworkAccessable()) {
				DiamondDashMain.RemoteLog("connectivity", "HttpRequestRunnable: Creating & executing HttpRequestAsyncTask");
				mHttpAsyncTask = new HttpRequestAsyncTask();
				mHttpAsyncTask.execute();
			} else {
				// Without a network the success flag is left unchanged and native code is not
				// notified; isNetworkAvailable still returns false because the accessibility check
				// fails.
				start30secDelayedHttpRequestHandler();
			}
			
			DiamondDashMain.RemoteLog("connectivity", "HttpRequestRunnable: Removing callbacks");
			// Drops any other pending post of this same instance, for example a second
			// startHttpRequesting call, so one instance does not run twice.
			mHttpHandler.removeCallbacks(this);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DiamondDashMain.RemoteLog("connectivity", "onReceive: " + intent.getAction());
		
		// Instances built with the no-argument constructor only log. The broadcast does not touch
		// the HTTP success flag; it only prompts native code.
		if (mWasLaunchedFromApp && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			DiamondDashMain.runOnCocosGLThread(new Runnable() {				
				@Override
				public void run() {
					notifyNativeCodeForReachabilityChanges();
				}
			});
		}
	}		
}
