/*
 * Contract for a network wrapper: attach a listener, load, show, destroy.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

public interface AdNetworkAdapter {

    void setListener(AdListener listener);

    void load(Context context);

    boolean showAd(Context context);

    void destroy();
}
