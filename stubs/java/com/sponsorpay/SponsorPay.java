// Stand-in for the SponsorPay (Fyber) SDK's SponsorPay: start() opens a session for the app and
// user and hands back its credentials token.
package com.sponsorpay;

import android.app.Activity;

public class SponsorPay {
	public static String start(String appId, String userId, String securityToken, Activity activity) {
		return appId + "/" + userId;
	}
}
