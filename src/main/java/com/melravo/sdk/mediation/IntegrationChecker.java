/*
 * Runs a manual integration test in an AsyncTask: doInBackground loads the mediation instructions,
 * and onPostExecute keeps one rewarded source per ad network, logs them and walks them in order
 * with NetworkChain. The chain creates a rewarded-video provider for each entry, loads it and
 * shows it once loaded. It moves to the next entry on a load failure, on onNoLongerAvailable, or
 * when creating or loading throws. After the last entry, the finishing runnable logs the end
 * banner and releases the activity. All output goes to logcat under the PAM-TEST tag.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.melravo.sdk.BuildInfo;
import com.melravo.sdk.common.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntegrationChecker extends AsyncTask<Activity, Void, MediationInstructions> {
    /**
     * Set in doInBackground from the first argument, used by every provider to load and show, and
     * cleared only when the chain finishes.
     */
    private Activity activity;
    /**
     * Shared between loadNext and the listener; replaced for each network so that the logged load
     * time covers only the current one.
     */
    private Stopwatch loadStopwatch;

    @Override
    protected void onPreExecute() {
        log("**************************************************************************************");
        log("*************************** PAM INTEGRATION ******************************************");
        log("**************************************************************************************");
        log("**************************************************************************************");
        log(" PAM SDK v" + BuildInfo.getVersionName() + " Built: " + BuildInfo.getSdkBuildDate());
    }

    /**
     * Keeps the first entry met for each AdNetworkType in the given map's iteration order; units a
     * and b on network X plus c on network Y leave two entries, a and c.
     */
    private Map<String, AdUnitInfo> removeDuplicates(Map<String, AdUnitInfo> sources) {
        Map<String, AdUnitInfo> result = new HashMap<>(sources.size());

        // networks already added
        Set<AdNetworkType> networks = new HashSet<>(sources.size());

        for (Map.Entry<String, AdUnitInfo> entry : sources.entrySet()) {
            AdUnitInfo value = entry.getValue();
            AdNetworkType network = value.network;
            if (!networks.contains(network)) {
                // network isn't copied, adding it
                networks.add(network);
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    @Override
    protected MediationInstructions doInBackground(Activity... activities) {
        // Only the first activity is used, so execute must be given at least one.
        activity = activities[0];
        Stopwatch stopwatch = Stopwatch.startNew();
        try {
            log("Loading mediation instructions.");
            // Any exception becomes null, which onPostExecute treats as nothing to check.
            return MediationInstructionsManager.getInstance().getInstructions();
        } catch (Exception e) {
            logError("Error getting mediation instructions: " + e.getMessage());
            return null;
        } finally {
            // The elapsed time is logged on both success and failure.
            log("Loading Mediation Instructions " + stopwatch.stop().toString());
        }
    }

    private void log(String message) {
        Log.w("PAM-TEST", "* " + message);
    }

    @Override
    protected void onPostExecute(MediationInstructions instructions) {

        log("Checking ad-networks integration.");

        // With no instructions the chain never runs, so the end banner is not logged and the
        // activity stays referenced.
        if (instructions == null) {
            return;
        }

        // Only the rewarded section's sources are checked.
        Map<String, AdUnitInfo> map = removeDuplicates(instructions.getRewarded().getSources());
        logSources(map);
        runChain(map, new Runnable() {
            @Override
            public void run() {
                log("**************************************************************************************");
                log("***************************       END       ******************************************");
                log("**************************************************************************************");
                log("**************************************************************************************");
                activity = null;
            }
        });
    }

    /**
     * The map values are copied into a list so the chain can step through them by index.
     */
    private void runChain(Map<String, AdUnitInfo> map, Runnable r) {
        NetworkChain chain = new NetworkChain(
                new ArrayList<>(map.values()), r);
        chain.loadNext();
    }

    private void logSources(Map<String, AdUnitInfo> sources) {
        log(sources.size() + "  Ad-networks (removing duplicates) Configured on dashboard.");
        for (Map.Entry<String, AdUnitInfo> entry : sources.entrySet()) {
            AdUnitInfo value = entry.getValue();
            log(value.network + " -> " + value.appId + " / " + value.unitId);
        }
    }

    private void logError(String m) {
        Log.e("PAM-TEST", "* !!!! ERROR: " + m);
    }

    private class NetworkChain {
        /**
         * Starts at -1 so the first advance selects entry 0.
         */
        private int index = -1;
        private List<AdUnitInfo> networks;
        private AdNetworkAdapter provider;
        private final Runnable onFinished;

        NetworkChain(List<AdUnitInfo> networks, Runnable onFinished) {
            this.networks = networks;
            this.onFinished = onFinished;
        }

        /**
         * One listener serves every provider in turn; currentNetworkName reads the index at
         * callback time, so it names whichever entry is current.
         */
        private AdListener listener = new AdListener() {
            @Override
            public void onFailedToLoad(AdError cause) {
                // loadStopwatch was created in loadNext for this network, so the logged time runs from
                // load start to failure.
                logError(currentNetworkName() + " Failed to load, " + loadStopwatch.stop().toString() + "reason: " + cause.name());
                loadNext();
            }

            @Override
            public void onLoaded(String adDescription) {
                log(currentNetworkName() + " Loaded, calling show(). " + loadStopwatch.stop().toString() + "Close the ad to continue the test.");
                // After showing, the chain advances only when the provider reports
                // onNoLongerAvailable, because onClosed does nothing.
                provider.showAd(activity);
            }

            @Override
            public void onFailedToShow(AdError error) {
                // A show failure is only logged and does not move the chain forward.
                logError(currentNetworkName() + " Failed to show, reason: " + error.name());
            }

            @Override
            public void onClosed() {

            }

            @Override
            public void onRewardedVideoCompleted(Reward reward) {

            }

            @Override
            public void onClicked() {

            }

            @Override
            public void onImpression() {

            }

            @Override
            public void onNoLongerAvailable() {
                // Besides load failure, this is the only callback that moves the test to the next
                // network.
                loadNext();
            }

            @Override
            public void onOpened() {

            }
        };

        /**
         * With 3 networks the index goes -1, 0, 1, 2, and the fourth call returns false, which
         * ends the chain.
         */
        private boolean advance() {
            if (index < networks.size() - 1) {
                index += 1;
                // Each entry gets a new default AppMediationSettings rather than the dashboard's
                // settings.
                provider = ProviderFactory.createAdProvider(activity, AdType.REWARDED_VIDEO, networks.get(index), new AppMediationSettings());
                return true;
            }
            return false;
        }

        private String currentNetworkName() {
            return networks.get(index).network.name();
        }


        void loadNext() {
            try {
                // The listener is detached before destroy so that late callbacks from the old
                // provider cannot reach the shared listener and advance the chain twice.
                if (provider != null) {
                    provider.setListener(null);
                    provider.destroy();
                }

                if (advance()) {
                    log("Loading " + currentNetworkName());
                    loadStopwatch = Stopwatch.create(currentNetworkName());
                    provider.setListener(listener);
                    provider.load(activity);
                } else {
                    log("Finished.");
                    onFinished.run();
                }
            } catch (Throwable e) {
                logError("Error loading: " + currentNetworkName() + " reason: " + (e.getCause() != null ? e.getCause() : e).getMessage());
                loadNext();
            }
        }
    }
}
