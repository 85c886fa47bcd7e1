/*
 * Pair of callbacks that report whether a placement finished loading or failed.
 */
package com.melravo.sdk.providers.unity;

import com.melravo.sdk.common.Proguard;

interface LoadCallback extends Proguard.Keep {

    public void onLoaded();

    public void onLoadFailed();

}
