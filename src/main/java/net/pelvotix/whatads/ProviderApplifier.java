/*
 * Provider with empty callbacks that always reports no video, so polling posts NOT_AVAILABLE.
 */
package net.pelvotix.whatads;

public class ProviderApplifier extends Provider
{
	@Override
	boolean isVideoAvailable() { return false; }

	@Override
	void onResume() { }

	@Override
	void onPause() { }

	@Override
	void showAd() { }
	
	@Override
	void checkForAds()
	{
		
	}
}
