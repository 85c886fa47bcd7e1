/*
 * Adapts one MoPub interstitial to IAdvertisementSource and forwards MoPub's listener events to an
 * IAdvertisementListener, tagged AD_MOPUB. setup must run first: it stores the listener and
 * activity, reads the application id from the key map, replaces any earlier interstitial and
 * starts loading. Methods that read or replace the interstitial lock on the wrapper instance. A
 * dismissed ad is reported as closed and then reloaded, so the next one is prepared without a
 * separate call.
 */
package com.pelvotix.diamonddash.advertisement.sources;

import android.app.Activity;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.pelvotix.diamonddash.advertisement.support.IAdvertisementListener;
import com.pelvotix.diamonddash.advertisement.support.IAdvertisementSource;

import java.util.Map;

public class MoPubInterstitialWrapper 
	implements IAdvertisementSource, MoPubInterstitial.InterstitialAdListener
{

	private static Integer mutex = 5;
	
	private IAdvertisementListener advertisementManager = null;
	private MoPubInterstitial interstitial = null;
	
	private String appId = null;
	
	private Activity activity = null;
	
	@Override
	public void setup(IAdvertisementListener advertisementControl, Activity parentActivity, Map<IAdvertisementListener.AdvertisementKey, String> keys) {
		synchronized (this) {
			
			advertisementManager = advertisementControl;
			// The id is read under AD_KEY_APPLICATION_ID, the key the manager's setupKeys fills.
			appId = keys.get(IAdvertisementListener.AdvertisementKey.AD_KEY_APPLICATION_ID);
			
			activity = parentActivity;
			
			// Destroying the previous interstitial keeps repeated setup calls from leaving an
			// older one loaded with this listener attached.
			if (interstitial != null) {
				interstitial.destroy();
				interstitial = null;
			}
			
			interstitial = new MoPubInterstitial(activity, appId);
			interstitial.setInterstitialAdListener(this);
			interstitial.load();
		}
	}

	@Override
	public boolean showAdvertisement() {
		synchronized (this) {
			
			boolean result = false;
		
			if (interstitial == null) {
				Log.e("Advertisement", "MoPubInterstitialWrapper::showAdvertisement - trying to show ad without being setup!");
			}
			else {
				
				Log.d("Advertisement", "MoPubInterstitialWrapper::showAdvertisement - ad ready: " + interstitial.isReady());
			
				if (interstitial.isReady()) {
					// Returns false when no interstitial exists or it is not ready; otherwise it
					// returns what show reports.
					result = interstitial.show();
				}
				else {
				
					Log.e("Advertisement", "MoPubInterstitialWrapper::showAdvertisement: ad not ready");
				}
			}
			
			return result;
			
		}
	}
	
	@Override
	public void setCustomId(String customId) {
		
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
		// The close is reported before reloading, so the manager signals native code first. Every
		// callback here needs setup to have stored the listener.
		advertisementManager.onAdClosed(IAdvertisementListener.AdvertisementSource.AD_MOPUB);
		reloadAdvertisement();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial moPubInterstitial,
			MoPubErrorCode errorCode) {
		advertisementManager.onAdError(IAdvertisementListener.AdvertisementSource.AD_MOPUB, errorCode.toString());
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {
		// The listener is told about readiness only when the loaded interstitial reports isReady.
		if (moPubInterstitial.isReady())
			advertisementManager.onAdReady(IAdvertisementListener.AdvertisementSource.AD_MOPUB);
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {
		advertisementManager.onAdDisplayed(IAdvertisementListener.AdvertisementSource.AD_MOPUB);
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {
		advertisementManager.onAdClicked(IAdvertisementListener.AdvertisementSource.AD_MOPUB);
	}

	/**
	 * Unlike the other methods, this takes no lock and keeps the field set after destroying it.
	 */
	public void destroy() {
		if (interstitial != null)
			interstitial.destroy();
	}

	@Override
	public int isAdReady() {
		
		int ready = 0;
		synchronized (this) {
			
			// Encoded as an int: 1 for a ready interstitial, 0 when it is missing or still
			// loading.
			if (interstitial != null && interstitial.isReady()) {
				ready = 1;
			}
		
			return ready;
		
		}
	}

	@Override
	public boolean reloadAdvertisement() {
		synchronized (this) {
			// An interstitial that is already ready yields true without a new load. An existing
			// one that is not ready is loaded, also giving true.
			boolean result = true;
			
			// Only loads when an interstitial exists and is not ready yet; fails without one
			if (interstitial == null || !interstitial.isReady()) {
				
				if (interstitial != null && !interstitial.isReady())
				{
					interstitial.load();
				}
				else 
					result = false;
			}
			
			return result;
			
		}
	}
	
}
