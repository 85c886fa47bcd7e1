/*
 * Observable base for interstitial ad providers, giving each a name derived from its class and a
 * show method.
 */
package net.pelvotix.whatads;

import java.util.Locale;
import java.util.Observable;

public abstract class InterstitialProvider extends Observable {
    public String getName() {
        // Provider className will be something like: ProviderMoPub
    	String className = this.getClass().getSimpleName().toLowerCase(Locale.getDefault());
        // ProviderMoPub lowercases to "providermopub" and becomes "mopub".
        return className.replaceFirst("^provider", "");
    }

    public abstract boolean showInterstitial();
}
