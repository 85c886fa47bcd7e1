package com.pelvotix.diamonddash.payment;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class BasePaymentModule {
	public static final String TAG = "PelvotixInAppPurchase";
	
	/**
	 * Static, so the state is shared by every module in the process: one purchase at a time
	 * overall.
	 */
	protected static ProcessState mProcessState = ProcessState.IDLE;
	protected static Activity mRootActivity;
	protected static Context mContext;
	/**
	 * Set to true only after a user id request succeeds. Until then, purchases are rejected with
	 * -1.
	 */
	protected static boolean mSetupDone = false;
	protected static ArrayList<PendingRequest> mPendingRequests = new ArrayList<PendingRequest>();
	
	
	/**
	 * Possible process states of this payment module.
	 */
	public enum ProcessState {
		IDLE,
		PURCHASE,
		CONSUME,
		PRODUCTLIST_QUERY
	}

	/**
	 * Stores the root activity and its application context.
	 *
	 * @param activity
	 */
	public BasePaymentModule(Activity activity) {
		// Static fields, so each new module replaces the activity and context used by every other
		// module.
		mRootActivity = activity;
		mContext = activity.getApplicationContext();
	}

	/**
	 * Native method that receives the payment availability result.
	 * @param responseCode
	 * @param additionalMsg
	 */
	public static native void onPaymentAvailabilityResponse(int responseCode, String additionalMsg);

	
	/**
	 * Native method that receives the product details.
	 * @param responseCode
	 * @param productsJson
	 */
	public static native void onQueryProductDetailsFinished(int responseCode, String productsJson);
	
	/**
	 * Native method that receives the product offers details.
	 * @param responseCode
	 * @param offersJson
	 */
	public static native void onQueryProductOffersDetailsFinished(int responseCode, String offersJson);

	/**
	 * Native method that receives the product promotions details.
	 * @param responseCode
	 * @param promotionsJson
	 */
	public static native void onQueryProductPromotionsDetailsFinished(int responseCode, String promotionsJson);


	/**
	 * Native method that receives a failed purchase.
	 * @param responseCode
	 * @param additionalMsg
	 */
	public static native void onPurchaseFailed(int responseCode, String additionalMsg);


}
