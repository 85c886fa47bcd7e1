/*
 * An ad adapter that never has an ad. load reports NOT_CONFIGURED to the listener, showAd always
 * returns false, and destroy does nothing.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

class NoOpAdProvider implements AdNetworkAdapter {

    private AdListener listener;

    @Override
    public void destroy() {
    }

    @Override
    public void load(Context context) {
        // A failure is reported only if setListener was called before load; otherwise load has no
        // visible effect.
        if (listener != null) {
            listener.onFailedToLoad(AdError.NOT_CONFIGURED);
        }
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean showAd(Context context) {
        return false;
    }
}
