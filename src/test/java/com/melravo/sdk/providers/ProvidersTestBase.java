/*
 * Shared base for the provider tests, run under Robolectric against ad network classes whose
 * static answer fields choose fill, no fill or silence. The first test in the process starts the
 * mediation server through PamFixture, then keeps the server and its parsed instructions in static
 * fields. serve edits that JSON and sends the whole of it back to the server, so rules added by
 * earlier tests stay. loadAndShow and loadAlone listen through dynamic-proxy recorders that turn
 * each callback into a string. await pumps the main looper until an expected string appears.
 */
package com.melravo.sdk.providers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ironsource.mediationsdk.IronSource;
import com.melravo.sdk.mediation.AdListener;
import com.melravo.sdk.mediation.AdNetworkAdapter;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AdsListener;
import com.melravo.sdk.mediation.Pam;
import com.melravo.sdk.mediation.PamFixture;
import com.melravo.server.MediationServer;
import com.unity3d.services.monetization.UnityMonetization;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The SDK runs once per process against the mediation tests' server and Pam.init
 * (com.melravo.sdk.mediation.PamFixture). Each test
 * adds rules for placements of its own to the instructions; ad networks fill again after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProvidersTestBase {
    protected static final String UNITY_GAME = "unity-game";
    protected static final String VUNGLE_APP = "vungle-app";
    /**
     * Static, so one server and one instructions object serve every test in the process; both are
     * set under the class lock.
     */
    private static MediationServer server;
    private static JsonObject instructions;
    protected Activity activity;

    @Before
    public void startSdk() throws Exception {
        // Uses the same lock as the static synchronized serve, so a rule cannot be added while
        // setup is still filling in these fields.
        synchronized (ProvidersTestBase.class) {
            if (server == null) {
                server = PamFixture.start();
                instructions = JsonParser.parseString(PamFixture.instructions(server.url())).getAsJsonObject();
                // Instructions only reach the server through serve, so this 10-second load timeout
                // goes out with the first rule a test serves.
                instructions.getAsJsonObject("mediationSettings").addProperty("loadAdTimeoutSeconds", 10);
                // The Unity placements of these tests, as its dashboard would list them.
                UnityMonetization.placements.addAll(Arrays.asList("video", "inter"));
            }
        }
        // A new activity for each test; the SDK state held in the static fields carries over
        // between tests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void fillAgain() {
        // Tests switch these answers to NO_FILL or NONE; resetting them after each test keeps that
        // from reaching the next test.
        MobileAds.answer = MobileAds.Answer.FILL;
        AudienceNetworkAds.answer = AudienceNetworkAds.Answer.FILL;
        IronSource.answer = IronSource.Answer.FILL;
        UnityMonetization.answer = UnityMonetization.Answer.FILL;
        Vungle.answer = Vungle.Answer.FILL;
        AppLovinSdk.answer = AppLovinSdk.Answer.FILL;
    }

    /**
     * Serves a rule for the placement whose waterfall is the given sources, in groups of three:
     * network, app id, unit id.
     */
    protected static synchronized void serve(String placement, AdType type, String... sources) {
        // INTERSTITIAL picks the interstitial section; every other type, rewarded included, goes
        // to the rewarded section.
        JsonObject waterfallInstructions = instructions.getAsJsonObject(
                type == AdType.INTERSTITIAL ? "interstitial" : "rewarded");
        JsonArray waterfall = new JsonArray();
        // Sources must come in whole triples, or sources[i + 2] goes out of bounds. For example,
        // ("p", ADMOB, a, u1, FAN, f, u2) adds sources p0 and p3 and the waterfall [p0, p3].
        for (int i = 0; i < sources.length; i += 3) {
            JsonObject source = new JsonObject();
            source.addProperty("network", sources[i]);
            source.addProperty("appId", sources[i + 1]);
            source.addProperty("unitId", sources[i + 2]);
            // The key is the placement plus the index, so serving the same placement again
            // replaces its earlier sources.
            waterfallInstructions.getAsJsonObject("sources").add(placement + i, source);
            waterfall.add(placement + i);
        }
        JsonObject rule = new JsonObject();
        JsonArray conditions = new JsonArray();
        conditions.add("placement in [" + placement + "]");
        rule.add("conditions", conditions);
        rule.add("waterfall", waterfall);
        JsonArray rules = new JsonArray();
        rules.add(rule);
        // The new rule goes ahead of the rules already there, and each serve builds a new array
        // holding them all.
        rules.addAll(waterfallInstructions.getAsJsonArray("rules"));
        waterfallInstructions.add("rules", rules);
        server.setInstructions(instructions.toString(), 0);
    }

    /**
     * What the listener hears, e.g. "onLoaded INTERSTITIAL AdmobInterstitialProvider": for an
     * AdsListener only the calls for the placement, without it; state changes are left out.
     */
    @SuppressWarnings("unchecked")
    protected static <T> T recorder(Class<T> type, final String placement, final List<String> heard) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Object methods are answered here rather than recorded: equals is identity, hashCode
            // is the identity hash, and toString is "recorder". This lets the proxy sit in
            // listener lists.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "recorder";
            }
            // args is null for a method with no parameters, so it becomes an empty list.
            List<Object> values = new ArrayList<>(args == null ? new ArrayList<>() : Arrays.asList(args));
            // With a placement, only calls whose first argument is that placement are kept, and
            // that argument is dropped. For example, onLoaded("p", INTERSTITIAL, X) becomes
            // "onLoaded INTERSTITIAL X". With null, every call is kept.
            if (placement != null && !values.isEmpty() && placement.equals(values.get(0))) values.remove(0);
            else if (placement != null) return null;
            if (method.getName().equals("onStateChanged")) return null;
            StringBuilder line = new StringBuilder(method.getName());
            for (Object value : values) line.append(' ').append(value);
            heard.add(line.toString());
            // Every recorded call returns null, which matches the void callbacks these interfaces
            // are used with here.
            return null;
        });
    }

    /** Starts listening to the placement through Pam. */
    protected static List<String> listen(String placement) {
        // A copy-on-write list, because await reads it while callbacks may add to it.
        List<String> heard = new CopyOnWriteArrayList<>();
        Pam.addAdsManagerListener(recorder(AdsListener.class, placement, heard));
        return heard;
    }

    /** Loads the placement through Pam, shows it when it loads, and returns what was heard. */
    protected List<String> loadAndShow(final String placement, AdType type) throws InterruptedException {
        final List<String> heard = listen(placement);
        if (type == AdType.INTERSTITIAL) Pam.loadInterstitial(activity, placement);
        else Pam.loadRewardedVideo(activity, placement);
        // Either outcome ends the wait, so a failed load returns at once below without a show
        // being tried.
        await("load of " + placement, () -> heard.stream().anyMatch(s -> s.startsWith("onLoaded") || s.startsWith("onFailedToLoad")));
        if (!Pam.isLoaded(type, placement)) return heard;
        if (type == AdType.INTERSTITIAL) Pam.showInterstitial(placement);
        else Pam.showRewardedVideo(placement);
        await("show of " + placement, () -> heard.stream().anyMatch(s -> s.startsWith("onClosed") || s.startsWith("onFailedToShow")));
        // Callbacks that come after onClosed, such as Vungle's onImpression, are delivered by this
        // idle before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    /** Loads the adapter by itself and returns what its listener heard first. */
    protected List<String> loadAlone(AdNetworkAdapter adapter) throws InterruptedException {
        List<String> heard = new CopyOnWriteArrayList<>();
        adapter.setListener(recorder(AdListener.class, null, heard));
        adapter.load(activity);
        // Returns as soon as anything is heard, so callers see the first callback and anything
        // that arrived with it.
        await("the load's end", () -> !heard.isEmpty());
        return heard;
    }

    /** Runs the main looper until the condition holds, failing after 30 s. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 30 s; fail throws an AssertionError that ends the test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives other threads time to answer between idles of the main looper.
            Thread.sleep(10);
        }
    }
}
