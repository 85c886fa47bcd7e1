/*
 * Connects the game's native code to the ad SDKs. init chooses the Fyber credentials by build
 * type, creates the WhatAds instance and sets a customer ID, and setting that ID starts Fyber
 * through setupFyber. The static entry points act on the shared
 * DiamondDashMain.advertisementController instance, post SDK work to the root activity's UI
 * thread, and send their results through AdvertisementJni callbacks rather than return values.
 * Rewarded video runs as a cycle: requestVideoAvailability caches an offer intent, playVideo
 * launches and clears it, and processVideoActivityResult reports the outcome. The Google
 * advertising ID is fetched on background threads and cached in a static field for the tracking
 * calls.
 */
package com.pelvotix.diamonddash.advertisement;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.mediation.SPMediationConfigurator;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.pelvotix.diamonddash.CCUserDefault;
import com.pelvotix.diamonddash.DiamondDashMain;
import com.pelvotix.diamonddash.SystemWrapper;

import java.util.HashMap;
import java.util.Map;

import net.pelvotix.whatads.Status;
import net.pelvotix.whatads.WhatAds;
import net.pelvotix.whatads.WhatAdsListener;

/**
 * Connects WhatAds interstitials and Fyber rewarded video to the native side; the static entry
 * points all act on DiamondDashMain.advertisementController.
 */
public class AdvertisementController implements WhatAdsListener {

	private static final String FYBER_APP_PRODUCTION_ID = "YOUR_FYBER_PRODUCTION_APP_ID";
	private static final String FYBER_APP_STAGING_ID = "YOUR_FYBER_STAGING_APP_ID";
	
	/**
	 * Passed to the WhatAds constructor in init.
	 */
	private static String VIDEO_ENVIRONMENT = "production";

	
	/**
	 * Set in init from the production flag and read by setupFyber, so init must run before any
	 * Fyber setup.
	 */
	private static String FYBER_APP_ID = null;
	private static String FYBER_SECURITY_TOKEN = null;

	// Security tokens
	private static String FYBER_SECURITY_PRODUCTION_TOKEN = "YOUR_FYBER_PRODUCTION_SECURITY_TOKEN";
	private static String FYBER_SECURITY_STAGING_TOKEN = "YOUR_FYBER_STAGING_SECURITY_TOKEN";
	
	/**
	 * Cache shared by both tracking methods and written from their background threads. A value of
	 * length 0 or 1 counts as not fetched yet, so the next call fetches it again.
	 */
	private static String googleAdvertisementId = "";
	
    /**
     * Stays null until setDeviceId or setFacebookId runs. While it is null, setDeviceId is allowed
     * to act.
     */
    private String customerId = null;
    
	// Whatads
	private WhatAds whatAds = null;
	private Activity guiActivity = null;
	
	// Fyber
	private Intent currentAvailableVideoIntent = null;	
	/**
	 * Becomes true only at the end of setupFyber. Until then, requestVideoAvailability returns
	 * false without asking Fyber.
	 */
	private boolean isFyberSetup = false;
	/**
	 * Returned by SponsorPay.start and passed to every offer request made by
	 * requestVideoAvailability.
	 */
	private String fyberCredentialsToken = null;
	/**
	 * Extra parameters sent with each offer request. Set only in setupFyber.
	 */
	private Map<String, String> fyberCustomParameters = null;
	
	/**
	 * Holds the result of the last showStartupInterstitial call.
	 */
	private boolean startupInterstitialShown = false;
	/**
	 * Set to true by every showInterstitial call, whether or not an ad is shown.
	 */
	private boolean startupInterstitialRequested = false;
	
	
	//
	// General
	//
    
    public void init(Activity mainActivity) {

    	SystemWrapper.getFacebookEquivalentUUIDForThisInstall();
    	
    	Log.d("Advertisement", "setupGui");
    	guiActivity = mainActivity;
    	
    	
    	// Gives coalesce the current customerId, then the stored FacebookEquivalentUUID, then an
    	// empty string.
    	String newCustomerId = DiamondDashMain.coalesce(customerId, CCUserDefault.getStringForKey("FacebookEquivalentUUID"), "");
    	
    	// The ID and token must be chosen before the setDeviceId call below, because that call
    	// reaches setupFyber, which reads them.
    	FYBER_APP_ID = (DiamondDashMain.isProduction()) ? FYBER_APP_PRODUCTION_ID : FYBER_APP_STAGING_ID;
	    FYBER_SECURITY_TOKEN = (DiamondDashMain.isProduction()) ? FYBER_SECURITY_PRODUCTION_TOKEN : FYBER_SECURITY_STAGING_TOKEN;
    	
		try {
		    whatAds = new WhatAds(guiActivity, guiActivity.getApplicationContext(), VIDEO_ENVIRONMENT);
			whatAds.addListener(this);
		} catch (Exception e) {
			Log.e("AdvertisementController",e.toString());
		}
    	// Does nothing if a customer ID was already set, for example by an earlier setFacebookId.
    	setDeviceId(newCustomerId);
    	
    }

    public void setupFyber() {
		Map<String, Object> adapterConfiguration = 
				SPMediationConfigurator.INSTANCE.getConfigurationForAdapter("AdColony");

		// The AdColony mediation adapter gets the same customer ID as both its device and custom
		// ID.
		adapterConfiguration.put("device.id", customerId);
		adapterConfiguration.put("custom.id", customerId);
		
		
    	Log.i("Advertisement","AdvertisementController::setup: " + customerId);
    	
    	// Can run again whenever setFacebookId accepts a new ID, and each run replaces the token
    	// and parameters.
    	fyberCredentialsToken = SponsorPay.start(FYBER_APP_ID, customerId, FYBER_SECURITY_TOKEN, guiActivity);
		fyberCustomParameters = new HashMap<String, String>();
		fyberCustomParameters.put("pub0", "android");
		
		isFyberSetup = true;
    }
        
    //
    // Whatads
    //
    public void setFacebookId(String customerId) {
    	// IDs of length 0 to 2 are ignored: "12" is skipped and "123" is accepted. An accepted ID
    	// replaces any device ID set earlier and restarts Fyber with it.
    	if (customerId.length() > 2) {
        	Log.i("Advertisement","AdvertisementController::setCustomerId: (facebook) " + customerId);
        	whatAds.setUserID(customerId);
        	this.customerId = customerId;
        	
        	setupFyber();
    	}
    }
    
    public void setDeviceId(String customerId) {
        // Only the first ID is used. After any ID is set, later device IDs are ignored, but
        // setFacebookId can still replace it.
        if (this.customerId == null) {
        	Log.i("Advertisement","AdvertisementController::setCustomerId: (device) " + customerId);
        	whatAds.setUserID(customerId);
        	
        	this.customerId = customerId;
        	
        	setupFyber();
        }
    }
    
    public static boolean isInterstitialAvailable() {
    	// An interstitial counts as available when WhatAds reports a provider name that is not
    	// null.
    	boolean result = DiamondDashMain.advertisementController.whatAds.getInterstitialProviderName() != null;
    	Log.d("Advertisement","AdvertisementController::isInterstitialAvailable: " + result);
    	return result;
    }
    
    /**
     * Returns true only when an offer intent is already cached. Otherwise it starts a request on
     * the UI thread and returns false at once, and the real answer comes later through
     * onVideoRequestAvailabilityCallback.
     */
    public static boolean requestVideoAvailability() {
    	boolean result = false;

    	if (DiamondDashMain.advertisementController.isFyberSetup == false) {
    		return result;
    	}
    	
    	if (DiamondDashMain.advertisementController.currentAvailableVideoIntent != null) {
    		result = true;
    		return result;
    	}

    	DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
    		public void run()
    		{
    			try {
    				final AdvertisementController advertisementController = DiamondDashMain.advertisementController; 

    				// Each listener result updates the cached intent before calling native code,
    				// so a true callback always means playVideo has an intent to launch.
    				SPBrandEngageRequestListener fyberListener = new SPBrandEngageRequestListener() {
    					
    					@Override
    					public void onSPBrandEngageError(String errorMessage) {
    			    		advertisementController.currentAvailableVideoIntent = null;

    						Log.d("AdvertisementController", "onSPBrandEngageError");
    						
    	    				AdvertisementJni.onVideoRequestAvailabilityCallback(false);
    					}
    					
    					@Override
    					public void onSPBrandEngageOffersAvailable(Intent intent) {
    						Log.d("AdvertisementController", "onSPBrandEngageOffersAvailable");
    						
    			    		advertisementController.currentAvailableVideoIntent = intent;

    	    				AdvertisementJni.onVideoRequestAvailabilityCallback(true);
    					}
    					
    					@Override
    					public void onSPBrandEngageOffersNotAvailable() {
    			    		advertisementController.currentAvailableVideoIntent = null;

    						Log.d("AdvertisementController", "onSPBrandEngageOffersNotAvailable");
    						
    	    				AdvertisementJni.onVideoRequestAvailabilityCallback(false);
    					}
    				};					

    				SponsorPayPublisher.getIntentForMBEActivity(
    						advertisementController.fyberCredentialsToken, 
    						advertisementController.guiActivity, 
    						fyberListener,
    						null,
    						advertisementController.fyberCustomParameters, 
    						null
    				);
    			} catch(Exception e) {
    				// An exception while starting the request is also reported as not available,
    				// so native code always gets an answer.
    				Log.e("AdvertisementController",e.toString());
    				AdvertisementJni.onVideoRequestAvailabilityCallback(false);
    			}
    		}
    	});

    	
    	return result;
    }
    
    public static void showInterstitial() {
    	
    	DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
    		public void run()
    		{
				final AdvertisementController advertisementController = DiamondDashMain.advertisementController; 
				
				// Set before showing the ad, so it is true even when showInterstitial returns
				// false.
				advertisementController.startupInterstitialRequested = true;
				
				boolean result = advertisementController.whatAds.showInterstitial();
				Log.i("AdvertisementController","showInterstitial: " + result);
				
				AdvertisementJni.onInterstitialDisplayCallback(result);
    		}
    	});
    }

     public static void showStartupInterstitial() {
    	
    	DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
    		public void run()
    		{
				final AdvertisementController advertisementController = DiamondDashMain.advertisementController; 
				
				boolean result = advertisementController.whatAds.showStartupInterstitial();
				advertisementController.startupInterstitialShown = result;
				Log.i("AdvertisementController","showStartupInterstitial: " + result);
		
    		}
    	});
    }

    public static void playVideo() {
    	DiamondDashMain.getRootActivity().runOnUiThread(new Runnable() {
    		public void run()
    		{
    			Log.i("Advertisement", "AdvertisementController::showVideo");
    			
				final AdvertisementController advertisementController = DiamondDashMain.advertisementController; 

    			// Without a cached offer nothing starts and no callback is sent, so native code
    			// must first see a true availability callback.
    			if (advertisementController.currentAvailableVideoIntent == null) {
    				Log.e("Advertisement", "AdvertisementController::showVideo: null intent");
    				return;
    			}
    			
    			advertisementController.guiActivity.startActivityForResult(advertisementController.currentAvailableVideoIntent, DiamondDashMain.REQUEST_CODE_FYBER);
    			
    			// An offer intent is used only once, so the next video needs a new availability
    			// request.
    			advertisementController.currentAvailableVideoIntent = null;
    		}
    	});
    }

    public void processVideoActivityResult(android.content.Intent data) {

		// Check the engagement status and report it to the native side
		String status = data.getStringExtra("ENGAGEMENT_STATUS");
		
		boolean playbackFinishedNoError = false;
		
		// Only CLOSE_FINISHED gives true. CLOSE_ABORTED, ERROR and any other status all give
		// false.
		if (status.equals("CLOSE_FINISHED")) {
			playbackFinishedNoError = true;
		} else if (status.equals("CLOSE_ABORTED")) {
			playbackFinishedNoError = false;	
		} else if (status.equals("ERROR")) {
			playbackFinishedNoError = false;	
		}
		
		AdvertisementJni.onVideoPlaybackCallback(playbackFinishedNoError);
    }	

    public void onPause(Activity activity) {
    }
    
    public void onResume(Activity activity) {
    }
    
    public void onDestroy() {
    }
    
    @Override
    public void onStatusUpdate(Status status) {
      // Only the initial interstitial appearing is forwarded to native code. All other statuses
      // are ignored.
      if (status == Status.INITIAL_INTERSTITIAL_APPEAR) {
        AdvertisementJni.onStartupInterstitialDisplayCallback(true);
      }
    }
    
    //
    // Providers
    //
    public static String getInterstitialProviderName() {
    	// Returns "unknown" as the coalesce fallback when WhatAds has no provider name.
    	return DiamondDashMain.coalesce(DiamondDashMain.advertisementController.whatAds.getInterstitialProviderName(), "unknown");
    }

    public static String getVideoProviderName() {
      return DiamondDashMain.coalesce(DiamondDashMain.advertisementController.whatAds.getProviderName(), "unknown");
    }
    
    //
    // Tracking via Google
    //
    
    public static void getAdvertisingIdInfoForApplicationInstallTrackingCall() {
    	  // Runs on a new thread because AdvertisingIdClient.getAdvertisingIdInfo blocks and must
    	  // not be called on the main thread.
    	  Thread thread = new Thread(){
    	    @Override
    	    public void run() {
    	      try{

              if (googleAdvertisementId != null && googleAdvertisementId.length() > 1) {
                AdvertisementJni.sendApplicationInstallTrackingCall(googleAdvertisementId);
              } else {
                AdvertisingIdClient.Info adInfo = null;
                try {
                  // If this fails, adInfo stays null, so the tracking call below is still sent
                  // with the cached value, which may be empty.
                  adInfo = AdvertisingIdClient.getAdvertisingIdInfo(DiamondDashMain.context);
                } catch (Exception e) {
                  e.printStackTrace();
                }

                if (adInfo != null) {
                  googleAdvertisementId = DiamondDashMain.coalesce(adInfo.getId(), "");
                }
                AdvertisementJni.sendApplicationInstallTrackingCall(googleAdvertisementId);
              }

    	      } catch (Exception e) {
    	      System.out.println(e);
    	      }
    	    }
    	  };

    	  thread.start();
    	}
        	
    public static void getAdvertisingIdInfoForPageRequestTrackingCall(final int isGT) {
    	  Thread thread = new Thread(){
    	    @Override
    	    public void run() {
    	      try{

                if (googleAdvertisementId != null && googleAdvertisementId.length() > 1) {
                  // The int flag is turned into a boolean for native code, so 0 gives false and
                  // any other value, such as 1, gives true.
                  AdvertisementJni.sendPageRequestTrackingCall(googleAdvertisementId, isGT != 0);
                } else {
                  AdvertisingIdClient.Info adInfo = null;
                  try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(DiamondDashMain.context);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  if (adInfo != null) {
                    googleAdvertisementId = DiamondDashMain.coalesce(adInfo.getId(), "");
                  }
                  AdvertisementJni.sendPageRequestTrackingCall(googleAdvertisementId, isGT != 0);
                }

    	      } catch (Exception e) {
    	      System.out.println(e);
    	      }
    	    }
    	  };

    	  thread.start();
    	}
}
