/*
 * Declares the native callbacks through which AdvertisementController reports video availability,
 * playback results, interstitial display, and install and page-request tracking with the Google
 * advertising ID.
 */
package com.pelvotix.diamonddash.advertisement;

public class AdvertisementJni {
	
	//
	// Fyber
	//
	public static native void onVideoPlaybackCallback(boolean state);
	public static native void onVideoRequestAvailabilityCallback(boolean state);

	//
	// Whatads
	//
	public static native void onInterstitialDisplayCallback(boolean state);
	public static native void onStartupInterstitialDisplayCallback(boolean state);
        	  
	//
	// Tracking via Google
	//
	public static native void sendApplicationInstallTrackingCall(String googleAdvertisementId);
	public static native void sendPageRequestTrackingCall(String googleAdvertisementId, boolean isGT);
			
}
