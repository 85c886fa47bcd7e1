/*
 * Provider subclass that reports no video as available and does nothing on resume, pause, showAd
 * or checkForAds.
 */
package net.pelvotix.whatads;

public class ProviderFlurry
    extends Provider
{
    @Override
    boolean isVideoAvailable() { return false; }
    @Override
    void onResume() { return; }
    @Override
    void onPause() { return; }
    @Override
    void showAd() { return; }

    @Override
    void checkForAds() { return; }
}
