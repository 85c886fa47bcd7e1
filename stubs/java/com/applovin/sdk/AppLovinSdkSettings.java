// Stand-in for the AppLovin SDK's settings.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean testAdsEnabled;

    public void setTestAdsEnabled(boolean enabled) {
        testAdsEnabled = enabled;
    }

    public boolean isTestAdsEnabled() {
        return testAdsEnabled;
    }
}
