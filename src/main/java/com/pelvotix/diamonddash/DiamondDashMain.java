/*
 * Main activity of a Cocos2d-x game. It loads the native game libraries, checks that the native
 * build reports the expected version code, and passes device facts to native code through the
 * declared native setters: screen size, locale, carrier and vendor. The lifecycle callbacks drive
 * the shared helpers: the reachability receiver, the Facebook and advertisement controllers, the
 * payment modules and push registration. Each callback skips native-dependent work when
 * nativeLibDidLoad is false or an update error was flagged. The vendor read from manifest
 * meta-data picks the analytics key, the payment module and the push service. The static fields
 * mActivity and context are set in onCreate and back the many static entry points, so those entry
 * points need onCreate to have run first.
 */
package com.pelvotix.diamonddash;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.device.messaging.ADM;
import com.facebook.Session;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.pelvotix.diamonddash.advertisement.AdvertisementController;
import com.pelvotix.diamonddash.countryList.CountrySpinner;
import com.pelvotix.diamonddash.facebook.FacebookController;
import com.pelvotix.diamonddash.gcm_notifications.GCMController;
import com.pelvotix.diamonddash.payment.AmazonPaymentModule;
import com.pelvotix.diamonddash.payment.GooglePaymentModule;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class DiamondDashMain extends Cocos2dxActivity {
	public static boolean ACTIVATE_HOCKEYAPP = false;
	/**
	 * The ordinals matter. getVendor matches the manifest integer against them (0 GOOGLE, 1
	 * AMAZON, 2 OPERA, 3 INMOBI), and setupUserValues sends the ordinal to native code, so
	 * reordering the constants changes both meanings.
	 */
	public static enum Vendor { GOOGLE, AMAZON, OPERA, INMOBI}

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Byte-size divisors are successive powers of 1024, and formatBytes uses them to choose a
	 * unit.
	 */
	public static final long BYTES_TO_GB = 1073741824;
	public static final long BYTES_TO_KB = 1024;
	public static final long BYTES_TO_MB = 1048576;
	public static final long BYTES_TO_TB = 1099511627776L;

	public static final String BR = "<br>\n";

	/**
	 * Wall-clock time in milliseconds, set at the start of onCreate. getTrackingInfo uses it to
	 * report total running time.
	 */
	private long mRunningTimeTotalStart;
	/**
	 * Set in onResume and zeroed in onPause, so a value of 0 means the activity is in the
	 * background and getTrackingInfo reports 0 seconds of foreground time.
	 */
	private long mRunningTimeForegroundStart;

	private final static String METADATA_VENDOR = "vendor";

	/**
	 * Set to the latest created instance in onCreate. Static helpers use it for dialogs, UI-thread
	 * posting and the GL thread, so they fail before onCreate has run.
	 */
	private static Activity mActivity = null;
	public static FacebookController facebookController = null;
	public static AdvertisementController advertisementController = null;
	public static Context context = null;

	public static final String LOGGING_TAG = "DiamondDash";

	public static final int SOME_REQUEST_CODE = 505;
	/**
	 * onActivityResult routes this request code, when the result is RESULT_OK, to the
	 * advertisement controller only.
	 */
	public static final int REQUEST_CODE_FYBER = 504890;

	// Timebomb settings
	public boolean ACTIVATE_TB = false;
	/**
	 * Expiry date used by checkTimebombDialog when ACTIVATE_TB is true. The month is 1-based here
	 * and converted to Date's 0-based month there.
	 */
	public int mTB_Y = 2012;
	public int mTB_M = 11;
	public int mTB_D = 30;

	/**
	 * These stay -1 until setLayoutValues runs. Afterwards width holds the shorter display side
	 * and height the longer one, whatever the current orientation.
	 */
	private int mScreenWidth = -1;
	private int mScreenHeight = -1;
	private int mScreenDpi = -1;

	/**
	 * Checked throughout the lifecycle so that no native method is called when the libraries could
	 * not be loaded.
	 */
	private static boolean nativeLibDidLoad;

	static {
		// The three native libraries are loaded once, when the class is initialised. A failure of
		// any of them leaves nativeLibDidLoad false, which onCreate reports through an exit
		// dialog.
		try {
			System.loadLibrary("ImmEmulatorJ");
			System.loadLibrary("fmodex");
			System.loadLibrary("game");
			nativeLibDidLoad = true;
		} catch (UnsatisfiedLinkError e) {
			nativeLibDidLoad = false;
		}
	}

	/**
	 * Returns the latest activity instance rather than the application context, so the result can
	 * be used for dialogs and view work.
	 */
	public static Context getActivityContext()
	{
		return mActivity;
	}

	/**
	 * Carried across a configuration change by onRetainNonConfigurationInstance. It records
	 * whether the splash dialog was visible, so that onCreate can show it again.
	 */
	private class MyStateSaver {
		public boolean showSplashScreen = false;
	}

	/**
	 * The analytics session is started with a vendor-specific key before any early return, so
	 * onStop can always end it. If the native libraries are missing, getVersionsCode throws
	 * UnsatisfiedLinkError, which checkForUpdateErrors treats as an update error, so that path
	 * also returns early.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		Vendor v = getVendor();
		switch(v){
			case GOOGLE:
				FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY_GOOGLE");
				break;
			case AMAZON:
				FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY_AMAZON");
				break;
			default:
				FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY_DEFAULT");
				break;
			}

		if(checkForUpdateErrors()) {

			return;
		}

		if (!nativeLibDidLoad) {
			return;
		}

		switch(v){
		case GOOGLE:
		case OPERA:
		case INMOBI:
			// The null check means GCM registration happens only once per activity instance, not
			// on every onStart.
			if(mGCMController == null)
			{
				mGCMController = new GCMController(this, true);
				GCMController.registerGCM();
			}
			break;
		// On the Amazon vendor, ADM registration and the game circle controller are both run again
		// on every onStart.
		case AMAZON:
			startAdm();
			mAmazonGameCircle = AmazonGameCircleController.init(this);
			break;
		}

		Log.d("DiamondDash.Chartboost","onStart");
	}

	private boolean mIsFBAppInstalled = false;
	private boolean mIsUpdateErrorOccure = false;

	private Runnable mSplashScreenThread = null;
	private Handler mSplashHandler = null;

	private Reachability mReachability = null;

	private boolean mADMAvailable = false;

	protected Dialog mSplashDialog = null;
	private boolean mIsLandscape = false;

	private GooglePaymentModule mGooglePaymentModule = null;
	private AmazonPaymentModule mAmazonPaymentModule = null;

	private AmazonGameCircleController mAmazonGameCircle = null;

	private NotificationController mNotificationController = null;

	private AnalyticsControllerGoogle mAnalyticsController = null;

	private GCMController mGCMController = null;

	/**
	 * The order matters. The two checks come first, because setupUserDefaults and the rest call
	 * native code. Each early return still calls super.onCreate, which the platform requires.
	 * setLayoutValues must run before initializeView, which reads the screen size. mActivity and
	 * context must be set before setupUserValues and getVendor, which read the static context.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mRunningTimeTotalStart = System.currentTimeMillis();

		if (!checkLibLoaded()) {
			super.onCreate(savedInstanceState);
			return;
		}
		
		if(checkForUpdateErrors()){
			super.onCreate(savedInstanceState);
			return;
		}
		
		setupUserDefaults();
		super.onCreate(savedInstanceState);

		setLayoutValues();

		mActivity = this;
		context = getApplicationContext();

		if (mIsLandscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(mFramelayout);

		mSplashHandler = new Handler();

		// Setup the thread to remove the splash screen.
		mSplashScreenThread = new Runnable() {
			public void run() {
				removeSplashScreen();
			}
		};

		// Check to see if we have retained the splash screen over an orientation
		// change, if not show it
		MyStateSaver data = (MyStateSaver) getLastNonConfigurationInstance();

		if (data != null) {
			if (data.showSplashScreen) {
				showSplashScreen();
			}
		} else {
			showSplashScreen();
		}

		setupUserValues();
		initializeView();

		mReachability = new Reachability(true);

		facebookController = new FacebookController();
		facebookController.init(FACEBOOK_APP_ID, this, savedInstanceState);

		advertisementController = new AdvertisementController();
		advertisementController.init(this);

		switch(getVendor()){
		case GOOGLE:
			mGooglePaymentModule = new GooglePaymentModule(this);
			initializeGoogleAnalytics();
			break;
		case AMAZON:
			mAmazonPaymentModule = new AmazonPaymentModule(this);
			break;
		default:
			mGooglePaymentModule = new GooglePaymentModule(this);
			break;
		}

		mNotificationController = new NotificationController(this);

		mFaqWebView = new DdWebView(this);

		WebServerTesting webServerTesting = new WebServerTesting();
		webServerTesting.start();

		// The native stderr-to-logcat pipe is started on its own thread rather than on the UI
		// thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				nativePipeSTDERRToLogcat();
			}
		};
		thread.start();
	}

	/**
	 * The expected native version code CodeInDLL is compared with the code reported by the native
	 * library. A mismatch, or an UnsatisfiedLinkError when the native symbol is missing, sets
	 * mIsUpdateErrorOccure. onPause and onResume read that flag later.
	 */
	private boolean checkForUpdateErrors(){
		
		try{
			int CodeInDLL = 22;
			int versionCode = getVersionsCode();
			if(CodeInDLL == versionCode){
				mIsUpdateErrorOccure = false;
			}
			else{
				mIsUpdateErrorOccure = true;
			}
		}
		catch (UnsatisfiedLinkError e) {
			mIsUpdateErrorOccure = true;	
		}
		
		return mIsUpdateErrorOccure;
	}
	
	/**
	 * Reads the installed package's versionCode as a string, or returns "" if the package lookup
	 * fails. It uses the static context, so onCreate must have run.
	 */
	public static String getVersionCode() {
		try {
		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    return String.valueOf(pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("DiamondDash", "Could not retrieve DiamondDash version.");
			return "";
		}
	}

	/**
	 * Pushes locale, device model, OS release, app version, app name, whether the Facebook app is
	 * installed, the thousands separator, the carrier and the vendor ordinal into native code. A
	 * failed version lookup only logs, and setAppVersion is then skipped.
	 */
	private void setupUserValues() {
		String locale = Locale.getDefault().getDisplayName();
		setLocale(locale);

		String deviceModel = Build.MODEL;
		setDeviceName(deviceModel);

		String androidVersion = Build.VERSION.RELEASE;
		setOSVersion(androidVersion);

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String DDversion = pInfo.versionName;
			setAppVersion(DDversion);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("DiamondDash", "Could not retrieve DiamondDash version.");
		}

		String appName  = context.getString(R.string.app_name);
		setAppName(appName);

		try {
			getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			mIsFBAppInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			mIsFBAppInstalled = false;
		}

		setFBAppInstalled(mIsFBAppInstalled);

		// The locale's grouping separator is normalised to a comma, a period or an apostrophe. Any
		// other character, for example a non-breaking space, becomes a plain space.
		String separatorString;
		char sep = DecimalFormatSymbols.getInstance(Locale.getDefault()).getGroupingSeparator();

		if (sep == ',')	{
			separatorString = ",";
		} else if (sep == '.') {
			separatorString = ".";
		} else if (sep == '\'') {
			separatorString = "'";
		} else {
			separatorString = " ";
		}

		setThousandsSeparator(separatorString);

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String operatorName = telephonyManager.getNetworkOperatorName();

		// The carrier is only sent when the operator name is non-empty, for instance on devices
		// without a SIM.
		if (operatorName != null && !operatorName.equals("")) {
			setMobileCarrier(operatorName);
		}

		setVendor(getVendor().ordinal());
	}

	/**
	 * Each cached referral is returned once. It is URL-encoded as UTF-8 and then removed from the
	 * cache, so later calls return "" until a new referral arrives. If encoding fails, the raw
	 * string is returned.
	 */
	public static String getReferral() {
		String cachedReferal = ReferralReceiver.retrieveReferrals(mActivity);
		if (cachedReferal != null) {
			String referal = new String(cachedReferal);
			try {
				referal = URLEncoder.encode(referal, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			ReferralReceiver.removeReferrals(mActivity);

			return referal;
		}
		return new String("");
	}

	@Override
	public void init() {
		super.init();
	}

	/**
	 * A Fyber result with RESULT_OK is consumed here and never reaches super. Other results go to
	 * super, then to the Google payment module. Facebook sees the result only when the payment
	 * module did not handle it, or when that module does not exist, as on Amazon.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("DiamondDash Activity", "Receiving activityResult with RequestCode: " + requestCode);
		
		if (requestCode == REQUEST_CODE_FYBER && resultCode == Activity.RESULT_OK) {
            advertisementController.processVideoActivityResult(data);
            return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);

		if (!nativeLibDidLoad) {
			return;
		}

		boolean success = false;
		
		if (mGooglePaymentModule != null) {
			success = mGooglePaymentModule.handleActivityResult(requestCode, resultCode, data);
		}
		
		if (!success && facebookController != null) {
			Log.d("DiamondDash Activity", "RequestCode for Facebook: " + requestCode);
			facebookController.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * The three checks run in order, and each one that fails shows an exit dialog and stops. The
	 * screen check needs mScreenWidth from setLayoutValues. Only when all three pass are the
	 * dimensions, orientation constant and tablet flag sent to native code.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initializeView(){
		 if (!checkAndroidVersion())  {
			 return;
		 }
		 if (!checkValidScreenResolution()) {
			 return;
		 }
		 if (!detectOpenGLES20()) {
			 return;
		 }

		int isTablet = getResources().getInteger(R.bool.IsTablet);
		int orientation;

		if (mIsLandscape) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}

		FlurryAgent.logEvent("onCreate called");
		setCocos2DXScreenProperties(mScreenWidth, mScreenHeight, mScreenDpi, orientation, isTablet);
	}

	/**
	 * Zeroing the foreground start comes before the early return, so the background state is
	 * recorded even without native libraries.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		mRunningTimeForegroundStart = 0;

		if (!nativeLibDidLoad || mIsUpdateErrorOccure) {
			return;
		}

		mReachability.stopHttpRequesting();

		// Unregistering throws if the receiver was never registered, for example when onResume
		// returned early. The exception is ignored.
		try{
			unregisterReceiver(mReachability);
		}catch (Exception e){}
		
		removeSplashScreen();

		facebookController.onPause();
		
		advertisementController.onPause(this);
	}

	/**
	 * On an update error, this activity starts LogJNICrashActivity and sets up nothing else.
	 * Otherwise the reachability receiver registered here is unregistered again in onPause.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		mRunningTimeForegroundStart = System.currentTimeMillis();
		
		if(mIsUpdateErrorOccure){
			Intent myIntent = new Intent(DiamondDashMain.this, LogJNICrashActivity.class);
            DiamondDashMain.this.startActivity(myIntent);
            return;
		}
		
		if (!nativeLibDidLoad) {
			return;
		}

		checkTimebombDialog();

		IntentFilter filter = mReachability.getIntentFilter();
		registerReceiver(mReachability, filter);
		mReachability.startHttpRequesting();

		facebookController.onResume();
		
		advertisementController.onResume(this);
	}

	/**
	 * reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower 16,
	 * so 0x20000 means OpenGL ES 2.0. Lower values show a non-cancelable exit dialog and return
	 * false.
	 */
	private boolean detectOpenGLES20() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();

		if (info.reqGlEsVersion < 0x20000){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Your Device doesn't support OpenGL ES 2.0. Diamond Dash will be closed.")
			.setCancelable(false)
			.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
			return false;
		}else{
			return true;
		}

	}

	/**
	 * Returns the static load flag. When the flag is false, it also shows a non-cancelable dialog
	 * whose only button finishes the activity.
	 */
	private boolean checkLibLoaded() {
		if (!nativeLibDidLoad) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Not enough storage, please move the app to SD card.").setCancelable(false).setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

		}
		return nativeLibDidLoad;
	}

	/**
	 * Ends the analytics session started in onStart. HTTP polling is stopped only when the native
	 * libraries loaded and reachability was created.
	 */
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);

		if (!nativeLibDidLoad) {
			return;
		}

		if (mReachability != null) {
			mReachability.stopHttpRequesting();
		}

		Log.d("DiamondDash.Chartboost","onStop");
	}

	public static void RemoteLog(String categoryName, String text) {
	}

	/**
	 * The expiry date is built from the current time using the deprecated Date setters, with the
	 * year offset from 1900 and a 0-based month. For the defaults 2012/11/30, that gives
	 * setYear(112), setMonth(10), setDate(30). Because the time of day is kept from now, the
	 * dialog appears from the day after the set date.
	 */
	public void checkTimebombDialog() {
		if (ACTIVATE_TB) {
			Date today = new Date();
			Date tb = new Date();
			tb.setYear(mTB_Y - 1900);
			tb.setMonth(mTB_M - 1);
			tb.setDate(mTB_D);

			if (today.compareTo(tb) > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("This version of Diamond Dash has expired. The Game will exit.").setCancelable(false).setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	public boolean checkAndroidVersion() {
		if (android.os.Build.VERSION.SDK_INT < 9) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Your Android OS is not officially supported by Diamond Dash. Please update your OS.").setCancelable(false).setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

			return false;
		}
		return true;
	}

	/**
	 * mScreenWidth is the shorter display side, so a 240x320 screen is rejected in either
	 * orientation.
	 */
	public boolean checkValidScreenResolution() {
		if (mScreenWidth <= 240) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Your Device Resolution is not officially supported by Diamond Dash. Diamond Dash will be closed.").setCancelable(false).setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

			return false;
		}

		return true;
	}

	/**
	 * Volume keys move the music stream one step and show the system volume UI. They are consumed
	 * so super never sees them. Without native libraries, every key returns false unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   {
		if (!nativeLibDidLoad) {
			return false;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1, AudioManager.FLAG_SHOW_UI);

			Log.d("DiamondDash Activity","Volume Down Presses!");
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1, AudioManager.FLAG_SHOW_UI);

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public static void nativeCrashedStart() {
		Log.d("Crash","nativeCrashesStart");
	}

	public static void nativeCrashedEnd() {
		Log.d("Crash","nativeCrashesEnd");
	}
	
	/**
	 * The native methods below are implemented in the libraries loaded by the static block.
	 * Calling any of them when loading failed throws UnsatisfiedLinkError.
	 */
	public static native void DDLog(String categoryName, String text);

	public static native void initializeVibration(Context pContext, boolean vibrate);

	public static native void onShowCountryPickerView();

	public static native void onCountrySelected(String isoCode);

	public static native float getLayoutScale();

	private static native void printPerformanceLog();

	public static native void nativePipeSTDERRToLogcat();

	public static native void setFBAppInstalled(boolean installed);

	public static native void setLocale(String locale);

	public static native void setDeviceName(String deviceName);

	public static native void setOSVersion(String osVersion);

	public static native void setDeviceId(String deviceId);

	public static native void setMACAddress(String macAddress);

	public static native void setAppVersion(String appVersion);

	public static native void setAppName(String appName);

	private static native void setCocos2DXScreenProperties(int width, int height, int dpi, int orientation, int isTablet);

	public static native void sendReferrerCall(final String referID);

	public static native void setReferrer(String referrer);

	public static native boolean isWebServerEnabled();

	public static native boolean isProduction();

	public static native void setupUserDefaults();

	public static native void setThousandsSeparator(String newValue);

	private static native void takeScreenShot(String fileName);
	
	public static native void setMobileCarrier(String carrier);
	
	public static native int getVersionsCode();
	
	public static native void setVendor(int vendor);

	/**
	 * Dismisses a visible splash before the activity is torn down for a configuration change, and
	 * records that it was visible so onCreate shows it again.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		MyStateSaver data = new MyStateSaver();

		if (mSplashDialog != null) {
			data.showSplashScreen = true;
			removeSplashScreen();
		}

		return data;
	}

	/**
	 * The display's x-axis dpi is stored as an integer. Width and height are swapped when needed
	 * so width is the shorter side: a 1920x1080 landscape display gives width 1080 and height
	 * 1920. Tablets switch to landscape; other devices stay in portrait.
	 */
	private void setLayoutValues() {

		// Get and store the dpi and screen dimensions.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenDpi = (int) dm.xdpi;

		// Get and store the display dimensions depending on orientation.
		if (dm.heightPixels <= dm.widthPixels) {
			mScreenWidth = dm.heightPixels;
			mScreenHeight = dm.widthPixels;
		} else {
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;
		}

		boolean isTablet = getResources().getBoolean(R.bool.IsTablet);

		if (isTablet) {
			mIsLandscape = true;
		}
	}

	/**
	 * A non-cancelable splash dialog is shown. Any pending removal is cleared before a new one is
	 * posted, so at most one removal is queued, and the splash goes away after 8000 ms at the
	 * latest. An OutOfMemoryError while inflating is reported with device tracking info instead of
	 * crashing.
	 */
	protected void showSplashScreen() {
		try{
			// Prepare the loading splash screen.
			mSplashDialog = new Dialog(this, R.style.SplashScreen);

			LayoutInflater inflater = getLayoutInflater();
			View splashView = inflater.inflate(R.layout.splash, null);

			mSplashDialog.setContentView(splashView);
			mSplashDialog.setCancelable(false);
			mSplashDialog.show();

			// Set Runnable to remove splash screen just in case.
			mSplashHandler.removeCallbacks(mSplashScreenThread);
			mSplashHandler.postDelayed(mSplashScreenThread, 8000);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			NetworkController.trackError("OutOfMemoryError: " + e.getMessage() + "---" + getTrackingInfo());
	    }
	}

	/**
	 * The dialog is dismissed and cleared only if it is showing and the activity is not finishing;
	 * otherwise mSplashDialog stays set. The pending timed removal is always cancelled, and the
	 * runnable reference is dropped.
	 */
	protected void removeSplashScreen() {
		if (mSplashDialog != null) {
			View view = mSplashDialog.findViewById(R.layout.splash);

			if (view != null) {
				view.setBackgroundDrawable(null);
			}

			if (mSplashDialog.isShowing()) {
				if (mActivity.isFinishing() == false) {
					mSplashDialog.dismiss();
					mSplashDialog = null;
				}
			}
		}

		mSplashHandler.removeCallbacks(mSplashScreenThread);
		mSplashScreenThread = null;
	}

	/**
	 * Builds a one-line device report, logs it at info level and returns it. Times are whole
	 * seconds: if the activity was created 90500 ms ago, the total time is 90. Foreground time is
	 * 0 while paused.
	 */
	private String getTrackingInfo() {
		String result = "";
		
		result += " # OS API Level: " + Build.VERSION.SDK;
		result += " # Device: " + Build.DEVICE;
		result += " # Model: " + Build.MODEL + " Product: " + Build.PRODUCT;
		
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	
		result += " # Wifi state: " + wifi.name();
		result += " # Resolution: " + mScreenWidth + "x" + mScreenHeight + "@" + mScreenDpi;
		
		long now = System.currentTimeMillis();
		long runningTimeTotal = (now - mRunningTimeTotalStart) / 1000;
		long runningTimeForeground = 0;
		
		if (mRunningTimeForegroundStart > 0) {
			runningTimeForeground = (now - mRunningTimeForegroundStart) / 1000;
		} 
		
		result += " # time foreground: " + String.valueOf(runningTimeForeground);
		result += " # time total: " + String.valueOf(runningTimeTotal);
		
		Log.i(LOGGING_TAG, result);
		
		return result;
	}

	/**
	 * Sends the task to the background instead of finishing the activity.
	 */
	static void exitGame() {
		mActivity.moveTaskToBack(true);
	}
	
	/**
	 * Returns the name of the first account of the vendor's account type, Google or Amazon. It
	 * returns "" when no account of that type exists.
	 */
	static String getLocalUserIDFromActivity() {
		AccountManager am = AccountManager.get(context);
		Vendor v = getVendor();
		
		switch(v){
		case GOOGLE:
		case OPERA:
		case INMOBI:
			Account[] accs = am.getAccountsByType("com.google");
			if (accs.length == 0) {
				return "";
			}
			
			return accs[0].name;

		case AMAZON:
			accs = am.getAccountsByType("com.amazon.account");
			if (accs.length == 0) {
				return "";
			}

			return accs[0].name;
		}
		return "";
	}

	/**
	 * Returns Locale.toString, which is language plus country, such as en_US, not only the
	 * language code.
	 */
	static String getLanguageISO639() {
		Locale current = Locale.getDefault();
		return current.toString();
	}

	/**
	 * Runs the runnable on the Cocos2d-x GL thread of the latest activity.
	 */
	public static void runOnCocosGLThread(Runnable pRunnable) {
		((Cocos2dxActivity) mActivity).runOnGLThread(pRunnable);
	}

	public static Activity getRootActivity(){
		return mActivity;
	}

	/**
	 * Releases the payment, Facebook and advertisement helpers, each only if it was created, and
	 * cancels a queued splash removal so it cannot run after destruction.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mGooglePaymentModule != null) {
			mGooglePaymentModule.onDestroy();
		}

		if (facebookController != null) {
			facebookController.onDestroy();
		}

		if (mSplashHandler != null) {
			mSplashHandler.removeCallbacks(mSplashScreenThread);
		}

		Log.d("DiamondDash.Chartboost","onDestroy");
		
		if (advertisementController != null) {
			advertisementController.onDestroy();
		}
	}

	/**
	 * Any exception from the Facebook controller while saving state is logged and swallowed, so
	 * saving the activity state still completes.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (facebookController != null) {
			try {
				facebookController.onSaveInstanceState(outState);
			} catch (Exception e) {
				Log.w("", e);
			}
		}
	}
	
	/**
	 * The checks run in order: an opened session reports a login, a closed one posts a
	 * state-change notification, and only in other states is a non-null exception logged.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception)
	{
	    if (state.isOpened())
	    {
	    	FacebookConnect.fbDidLogin();
	    }
	    else if (state.isClosed())
	    {
	    	PostNotifications.postFacebookSessionStateDidChangeNotification();
	    }
	    else if (exception != null)
	    {
	    	if (exception.getMessage() != null)	{
	    		Log.e("Facebook", exception.getMessage());
	    	}
	    	exception.printStackTrace();
	    }
	}
	
	/**
	 * The integer meta-data "vendor" from the manifest is matched against the enum ordinals. A
	 * missing key reads as 0, which is GOOGLE. Missing meta-data throws and is caught. An
	 * out-of-range value, or any exception, falls back to GOOGLE.
	 */
	public static Vendor getVendor(){
		Log.d("DiamondDash", "Trying to get Vendor from Manifest.");
		
		try{
			ApplicationInfo ai;
			int value;
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			value = ai.metaData.getInt(METADATA_VENDOR);
			
			for(Vendor v : Vendor.values()){
				if(v.ordinal() == value){
					Log.d("DiamondDash", "Vendor (from Manifest): " + v.toString() + " (" + value + ")");
					return v;
				}
			}
		}catch(Exception e){
			//normal behaviour if meta-data tag wasn't set. So nothing has to be done here.
		}
		
		Log.d("DiamondDash", "Vendor not found in Manifest, or wrong ordinal (int) - using standard vendor: " + Vendor.GOOGLE.toString() + " ("+Vendor.GOOGLE.ordinal()+")");
		return Vendor.GOOGLE;
	}
	
	public static String getAndroidId(){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * ADM registration is attempted only when the Facebook state reports a logged-in user and the
	 * ADM class can be loaded. Registration errors are logged only when they carry a message.
	 */
	public static void startAdm(){
		
		boolean admAvailable = false;
		
		try {
			FacebookConnect.sharedInstance();
			
			if (facebookController.getFacebookState().isLoggedIn()) {
				Class.forName("com.amazon.device.messaging.ADM");
				admAvailable = true; 
			}
		} catch (ClassNotFoundException e) {
			//admAvailable stays false
		}

		if (admAvailable) {
			try {
				ADM adm = new ADM(getActivityContext());
				adm.startRegister();
			} catch (Exception e) {
				if (e.getMessage() != null) {
					Log.d("DiamondDash.ADM", "ADM error:" + e.getMessage());
				}
			}
		}
	}
	
	/** FAQ display **/
	private static DdWebView mFaqWebView = null;
    /**
     * The given position and size are not used. The web view dialog is shown at the origin with
     * the full display width and height.
     */
    public static void openFaq(String url, int x, int y, int width, int height) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		
    	DdWebView.showWebViewInDialog(mActivity, url, 0, 0, widthPixels, heightPixels);
    }
    
    public static void closeFaq() {
    	mFaqWebView.removeWebView();
    }
    
    /*** Restart App ***/
    public static void restart(){
        Intent mStartActivity = new Intent(context, DiamondDashMain.class);
        int mPendingIntentId = 51459;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
    
    //COUNTRY SPINNER
    private static CountrySpinner countrySpinner = new CountrySpinner();
    
    //Country Spinner
    public static void openCountrySpinner(final int x, final int y, final int width, final int height) {
    	// Spinner work is posted to the UI thread of the root activity, so this and the following
    	// spinner methods may be called from any thread.
    	getRootActivity().runOnUiThread(new Runnable() {
			public void run() {
				countrySpinner.openCountrySpinner(x, y, width, height);
			}
		});
    }
    
    public static void closeCountrySpinner() {
    	getRootActivity().runOnUiThread(new Runnable() {
			public void run() {
				CountrySpinner.closeCountrySpinner();
			}
		});
    }
    
    /**
     * Only a value of 1 enables the spinner; any other value disables it.
     */
    public static void enableCountrySpinner(final int enabled) {
    	getRootActivity().runOnUiThread(new Runnable() {
			public void run() {
				CountrySpinner.setEnabled(enabled == 1);
			}
		});
    }
    
    public static void selectCurrentCountry() {
    	getRootActivity().runOnUiThread(new Runnable() {
			public void run() {
				CountrySpinner.selectCurrentCountry();
			}
		});
    }
    
    public static void setCountrySelection(final String countryCode) {
    	getRootActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				CountrySpinner.setSelection(countryCode);
			}
		});
    }
    
    public static boolean isValidCountryCode(final String countryCode) {
    	return CountrySpinner.isValidCountryCode(countryCode);
    }
    
    /* jelly splash */
    public static void openJellySplash() {
    	getRootActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			Activity activity = DiamondDashMain.mActivity;
    	        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.pelvotix.jelly_splash");
    	        if (intent == null){
    		        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pelvotix.jelly_splash"));
    	        }

    	        if (intent != null) {
    		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    		        try {
    			        activity.startActivity(intent);
    		        } catch(ActivityNotFoundException e){}
    	        }
    		}
    	});
    }
    
    /**
     * The update button opens the store page through a market URI, with a web URL as fallback when
     * no store app is installed. The cancel button only closes the dialog.
     */
    public static void showUpdatePopup(final String title, final String text, final String updateButton, final String cancelButton) {
    	getRootActivity().runOnUiThread(new Runnable() {
    		public void run() {
    			final Activity activity = DiamondDashMain.mActivity;
    			new AlertDialog.Builder(activity)
	    	  	  .setTitle(title)
	    	  	  .setMessage(text)
	    	  	  .setPositiveButton(updateButton, new DialogInterface.OnClickListener() {
	    	  	      public void onClick(DialogInterface dialog, int whichButton) {
	    	  	    	try {
	    	  	    		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
	    	  	    	} catch (android.content.ActivityNotFoundException exception) {
		    	  	    	activity.startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
	    	  	    	}
	    	  	      }
	    	  	    })
	    	  	  .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
	    	  	      public void onClick(DialogInterface dialog, int whichButton) {
	    	  	    	  //nothing happens...user wants to play ;)
	    	  	      }
	    	  	    })
	    	  	  .create()
	    	  	  .show();
    		}
    	});
    }
    
    /** vibration **/
    @SuppressLint("NewApi")
	public static void initializeVibration() {
    	Vibrator vibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    	boolean hasVibrator = vibrate.hasVibrator();
    	initializeVibration(context, hasVibrator);	
    }
    
    /** Debugtext **/
    private static TextView debugTextView = null;
	/**
	 * The overlay is created once, on the first call. Later calls only replace the text, which
	 * always gets the "DBG: " prefix.
	 */
	public static void setDebugText(final String text) {
    	getRootActivity().runOnUiThread(new Runnable() {
    		@SuppressLint("NewApi")
    		public void run() {
		    	if(debugTextView == null) {
		    		Activity activity = (Activity) getActivityContext();
					RelativeLayout relativeLayout = new RelativeLayout(context);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.setMargins(0, 300, 1000, 500);
					activity.addContentView(relativeLayout, lp);
					
					debugTextView = new TextView(context);
					ViewGroup.LayoutParams debugTextViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					debugTextView.setLayoutParams(debugTextViewLayoutParams);
					debugTextView.setTop(100);
					
					relativeLayout.addView(debugTextView);
		    	}
		    	
		    	debugTextView.setText("DBG: " + text);
    		}
    	});
    }
    
    //GOOGLE ANALYTICS
    private void initializeGoogleAnalytics() {
		mAnalyticsController = new AnalyticsControllerGoogle();
	}
    
    //HELPFUNCTIONS
    public static <T> T coalesce(T... items) {
        for(T i : items) if(i != null) return i;
        return null;
    }
    
    //PROGRESS DIALOG
    static ProgressDialog progressDialog = null;
    
    /**
     * Each call creates a new non-cancelable spinner dialog and overwrites the static reference,
     * so hideProgressDialog dismisses only the most recent one.
     */
    public static void showProgressDialog() {
    	getRootActivity().runOnUiThread(new Runnable() {
    		public void run() {
              	progressDialog = new ProgressDialog(mActivity);
            	progressDialog.setCancelable(false);
            	progressDialog.setIndeterminate(true);
            	progressDialog.show();
    		}
    	});
    }
    
    /**
     * Dismisses the dialog only if it is showing, then clears the reference. Extra calls do
     * nothing.
     */
    public static void hideProgressDialog() {
    	getRootActivity().runOnUiThread(new Runnable() {
    		public void run() {
          	  	if(progressDialog != null && progressDialog.isShowing()) {
          		  progressDialog.dismiss();
          		  progressDialog = null;
          	  	}
    		}
    	});
    }

    /** Memory Management **/
    
    public static String formatBytes(long bytes) {
        if (bytes <= 0) {
        	return "0 bytes";
        }
        
        if (bytes / BYTES_TO_TB > 0) {
            return String.format("%.2f TB", (float) bytes / BYTES_TO_TB);
        } else if (bytes / BYTES_TO_GB > 0) {
            return String.format("%.2f GB", (float) bytes / BYTES_TO_GB);
        } else if (bytes / BYTES_TO_MB > 0) {
            return String.format("%.2f MB", (float) bytes / BYTES_TO_MB);
        } else if (bytes / BYTES_TO_KB > 0) {
            return String.format("%.2f KB", (float) bytes / BYTES_TO_KB);
        } else {
            return bytes + " bytes";
        }
    }
    
    /**
     * Logs the runtime's maximum heap and its currently allocated heap, at verbose level, in
     * human-readable units.
     */
    public static void printMemory() {
        Runtime rt = Runtime.getRuntime();

        long maxMemory = rt.maxMemory();
        Log.v("printMemory", "maxMemory:" + formatBytes(maxMemory));
        long totalMemory = rt.totalMemory();

        Log.v("printMemory", "totalMemory:" + formatBytes(totalMemory));
    }
    
}
