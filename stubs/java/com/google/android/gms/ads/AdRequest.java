// Stand-in for the Google Mobile Ads SDK's ad request: the network extras and the under-age tag it carries.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<Class<?>, Bundle> extras;
    private final int tagForUnderAgeOfConsent;

    private AdRequest(Builder builder) {
        extras = builder.extras;
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
    }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return extras.get(adapterClass);
    }

    public int getTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }

    /**
     * The SDK's builder also takes keywords, a content URL and more; this one keeps only network
     * extras and the under-age tag.
     */
    public static class Builder {
        private final Map<Class<?>, Bundle> extras = new HashMap<>();
        private int tagForUnderAgeOfConsent = -1;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            extras.put(adapterClass, networkExtras);
            return this;
        }

        public Builder setTagForUnderAgeOfConsent(int tag) {
            tagForUnderAgeOfConsent = tag;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
