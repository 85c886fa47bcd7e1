/*
 * Picks and drives ad providers for an Android activity from a remote JSON configuration,
 * enforcing per-provider and global daily view caps kept in SharedPreferences. The constructor
 * records device attributes, starts an asynchronous fetch through RequestTask, restores the saved
 * caps and resets them on a new day. readConfiguration, given the fetched array, chooses the most
 * specific matching entry, queues the eligible providers and interstitials, and starts the first
 * provider. Providers report Status values back through update, which notifies listeners and then
 * rotates, stops or charges a cap. Rotation runs on a main-looper Handler and drops the head of
 * providerConfigs each UPDATE_INTERVAL.
 */
package net.pelvotix.whatads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhatAds extends Observable implements Observer {
	private Activity activity;
	private Context context;
	public String environment, locale, bundle, payer, version;
	// The system property "whatads.config.url" points runs and tests at a configuration server on this machine.
	private final String configURL = System.getProperty("whatads.config.url", "https://config-cdn.example/whatads/config2.json");
	private SharedPreferences preferences;
	
	/**
	 * Entries of the form {name, viewcap, current, enabled}; "current" counts the views left
	 * today, and an enabled entry at 0 blocks its provider, or every provider when the name is
	 * "global".
	 */
	private JSONArray viewcaps = new JSONArray();
	private JSONObject configuration;
	/**
	 * Eligible provider entries in reverse configuration order; index 0 is the active provider, so
	 * removing index 0 advances the rotation.
	 */
	private ArrayList<JSONObject> providerConfigs = new ArrayList<JSONObject>();
	/**
	 * Interstitial entries with positive probability; the one drawn at random is swapped to index
	 * 0.
	 */
	private ArrayList<JSONObject> interstitialConfigs = new ArrayList<JSONObject>();
	private Provider currentProvider;
	private InterstitialProvider currentInterstitialProvider;
	private InterstitialProvider startupInterstitialProvider;
	/**
	 * Milliseconds between provider rotations (30 seconds).
	 */
	private int UPDATE_INTERVAL = 30000;

	/**
	 * Bound to the main looper, so the rotation and reload runnables run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ArrayList<WhatAdsListener> mListeners = new ArrayList<WhatAdsListener>();
	/**
	 * Each run stops and drops the current head and starts the next entry, rescheduling itself
	 * only while entries remain, so an empty list ends the cycle.
	 */
	protected Runnable mProviderRotation = new Runnable() {
		@Override
		public void run() {
			if(providerConfigs.size() > 0)
				providerConfigs.remove(0);
			if(currentProvider != null)
				currentProvider.stopUpdates();
			currentProvider = null;
			initProvider();
			if(providerConfigs.size() > 0)
				mHandler.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	/**
	 * Fetches the configuration again; posted by reloadConfiguration.
	 */
	protected Runnable mReload = new Runnable() {
		@Override
		public void run() {
			loadConfiguration();
		}
	};

	/**
	 * Last status delivered; update ignores a repeat of the same value.
	 */
	private Status mStatus;

	/**
	 * Environment and payer default to empty strings and bundle to the package name; an empty
	 * value matches only configuration fields that are empty.
	 */
	public WhatAds(Activity activity, Context context) {
		this(activity, context, "", "", activity.getPackageName());
	}

	public WhatAds(Activity activity, Context context, String environment) {
		this(activity, context, environment, "", activity.getPackageName());
	}

	public WhatAds(Activity activity, Context context, String environment, String payer) {
		this(activity, context, environment, payer, activity.getPackageName());
	}

	public WhatAds(Activity activity, Context context, String environment,  String payer, String bundle) {
		super();
		this.context = context;
		this.activity = activity;
		this.environment = environment;
		this.payer = payer;
		this.locale = context.getResources().getConfiguration().locale.toString();
		this.bundle = bundle;

		// If the package lookup fails, version stays null, and equalsIgnoreCase(null) is false, so
		// only entries with an empty "version" can match.
		try {
			this.version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		loadConfiguration();

		preferences = this.context.getSharedPreferences("WhatAds",
				Context.MODE_PRIVATE);
		try {
			// Caps are stored as a JSON string; the "[]" default gives an empty list on the first
			// run.
			this.viewcaps = new JSONArray(preferences.getString("mops.whatads.viewcaps", "[]"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after the caps are restored so that the reset applies to them.
		this.resetViewcapsOnNewDay();

		initStartupInterstitialProvider();
	}

    public void loadConfiguration() {
        new RequestTask(this).execute(configURL);
    }

    /**
     * Posts a single reload after 300000 ms (five minutes).
     */
    public void reloadConfiguration() {
        mHandler.postDelayed(mReload, 300000);
    }

	/**
	 * Null before a provider has started and after rotation or a reached view cap clears it.
	 */
	public String getProviderName() {
		if(currentProvider == null) {
			return null;
		}
		return currentProvider.getName();
	}

	public String getInterstitialProviderName() {
		if(currentInterstitialProvider == null) {
			return null;
		}
		return currentInterstitialProvider.getName();
	}

	/**
	 * The day is stored in seconds and multiplied back to milliseconds; a missing key gives 0, the
	 * epoch, which is never today, so the first run resets. Each entry's "current" is restored to
	 * its "viewcap" (default 100), the day is stamped and the caps are saved.
	 */
	private void resetViewcapsOnNewDay() {
		Date day = new Date(preferences.getLong("mops.whatads.day", 0) * 1000);
		if(!this.isToday(day)) {
			for(int i = 0; i < viewcaps.length(); i++) {
				int viewcap = viewcaps.optJSONObject(i).optInt("viewcap", 100);
				try {
					this.viewcaps.optJSONObject(i).put("current", viewcap);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("mops.whatads.day", System.currentTimeMillis() / 1000);
			editor.commit();
			saveViewcapChanges();
		}
	}

	/**
	 * Compares year and day of year in the default time zone.
	 */
	private boolean isToday(Date date) {
		Calendar today = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return (today.get(Calendar.YEAR) == cal.get(Calendar.YEAR)&&
				today.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Lowers "current" of every enabled entry named for the provider and of the enabled global
	 * entry, floored at 0. A step from 1 to 0 on the global entry reports VIEW_CAP_REACHED; on a
	 * provider entry it removes that provider. Disabled entries are left untouched.
	 */
	private void decrementViewcap(String name) {
		for(int i = 0; i < viewcaps.length(); i++) {
			JSONObject entry = viewcaps.optJSONObject(i);
			if((entry.optString("name", "").equals(name) || entry.optString("name", "").equals("global")) && entry.optBoolean("enabled", false)) {
				int current = entry.optInt("current", 100);
				current = Math.max(0, current-1);
				if(current == 0 && entry.optBoolean("enabled", false)) {
					if(entry.optString("name", "").equals("global"))
						this.update(this, Status.VIEW_CAP_REACHED);
					else
						removeCurrentProvider();
				}
				try {
					entry.put("current", current);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		saveViewcapChanges();
	}

	/**
	 * Builds a fresh entry whose "current" equals the cap. When an entry with that name exists,
	 * its old count is kept if it is at most the new cap and the enabled flag is unchanged, so the
	 * views used today survive a reload; for example, old 3 with cap 5 stays 3, while a cap
	 * lowered to 2 gives 2. The caller saves the result.
	 */
	private void setViewcap(String name, int viewcap, boolean enabled) {
		boolean found = false;
		int current = viewcap;
		JSONObject entry = null;
		try {
			entry = new JSONObject();
			entry.put("name", name);
			entry.put("viewcap", viewcap);
			entry.put("current", current);
			entry.put("enabled", enabled);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		for(int i = 0; i < viewcaps.length(); i++) {
			if(viewcaps.optJSONObject(i).optString("name", "").equals(name)) {
				found = true;
				int old = viewcaps.optJSONObject(i).optInt("current", current);
				if(old <= current && viewcaps.optJSONObject(i).optBoolean("enabled", enabled) == enabled) {
					try {
						entry.put("current", old);
					} catch (JSONException e) {
						e.printStackTrace();
						found = false;
						break;
					}
				}
				try {
					viewcaps.put(i, entry);
				} catch (JSONException e1) {
					e1.printStackTrace();
					found = false;
					break;
				}
			}
		}
		if(!found) {
			viewcaps.put(entry);
		}
	}

	private void saveViewcapChanges() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mops.whatads.viewcaps", viewcaps.toString());
		editor.commit();
	}

    /**
     * An entry matches when each of its five fields is empty or equal ignoring case. Weights of
     * 10000, 1000, 100, 10 and 1 make one more significant field outrank all lower ones combined:
     * bundle plus locale scores 10010, beating version, environment, locale and paying at 1111.
     * The strict comparison keeps the earlier entry on a tie.
     */
    public void readConfiguration(JSONArray configuration) throws JSONException {
        int specificity = -1;
        for(int i = 0; i < configuration.length(); i++) {
            int thisSpecificity = 0;
            if(configMatches(configuration.getJSONObject(i).optString("bundle", ""), this.bundle) &&
                    configMatches(configuration.getJSONObject(i).optString("version", ""), this.version) &&
                    configMatches(configuration.getJSONObject(i).optString("environment", ""), this.environment) &&
                    configMatches(configuration.getJSONObject(i).optString("locale", ""), this.locale) &&
                    configMatches(configuration.getJSONObject(i).optString("paying", ""), this.payer)) {
                if(specificMatch(configuration.getJSONObject(i).optString("bundle", ""), this.bundle))
                    thisSpecificity += 10000;
                if(specificMatch(configuration.getJSONObject(i).optString("version", ""), this.version))
                    thisSpecificity += 1000;
                if(specificMatch(configuration.getJSONObject(i).optString("environment", ""), this.environment))
                    thisSpecificity += 100;
                if(specificMatch(configuration.getJSONObject(i).optString("locale", ""), this.locale))
                    thisSpecificity += 10;
                if(specificMatch(configuration.getJSONObject(i).optString("paying", ""), this.payer))
                    thisSpecificity += 1;
                if(thisSpecificity > specificity) {
                    this.configuration = configuration.getJSONObject(i);
                    specificity = thisSpecificity;
                }
            }
        }
        // No entry matched, so listeners get NO_CONFIGURATION and no provider starts.
        if(this.configuration == null) {
            this.update(currentProvider, Status.NO_CONFIGURATION);
        } else {
            // Walks providers from last to first, skipping zero-probability ones and those whose
            // own or global cap is spent; a provider cap is enabled only when the entry has a
            // "viewcap" key.
            for(int i = this.configuration.has("provider") ? this.configuration.getJSONArray("provider").length() - 1 : -1; i >= 0; i--) {
                JSONObject p = this.configuration.getJSONArray("provider").getJSONObject(i);
                if(p.optDouble("probability", 0) > 0 && !isViewcapReached(p.getString("name"))) {
                    providerConfigs.add(p);
                    this.setViewcap(p.getString("name"), p.optInt("viewcap", 100), p.has("viewcap"));
                }
            }
            // The global cap comes from "dailyviewcap" and is enabled only when that key is
            // present.
            this.setViewcap("global", this.configuration.optInt("dailyviewcap", 100), this.configuration.has("dailyviewcap"));
            this.saveViewcapChanges();
            initProvider();

            if (this.configuration.has("interstitials") && this.configuration.getJSONArray("interstitials").length() > 0) {
                for (int i = this.configuration.optJSONArray("interstitials").length() - 1; i >= 0; i--) {
                    JSONObject p = this.configuration.getJSONArray("interstitials").getJSONObject(i);
                    if (p.optDouble("probability", 0) > 0) {
                        interstitialConfigs.add(p);
                    }
                }
                initInterstitialProvider();
            }
            this.update(this, Status.CONFIGURATION_LOADED);
        }
    }

	/**
	 * An empty configuration field acts as a wildcard.
	 */
	private boolean configMatches(String config, String real) {
		return config.equalsIgnoreCase(real) || config.isEmpty();
	}

	private boolean specificMatch(String config, String real) {
		return config.equalsIgnoreCase(real);
	}

	/**
	 * True when the named entry or the global entry is enabled and has no views left.
	 */
	private boolean isViewcapReached(String name) {
		boolean reached = false;
		for(int i = 0; i < this.viewcaps.length(); i++) {
			JSONObject entry = this.viewcaps.optJSONObject(i);
			if((entry.optString("name", "").equals(name) || entry.optString("name", "").equals("global")) && entry.optBoolean("enabled", false) && entry.optInt("current", 0) == 0) {
				reached = true;
				break;
			}
		}
		return reached;
	}

	/**
	 * Names are compared ignoring case; an unknown name returns without creating or observing a
	 * provider.
	 */
	private void initProvider() {
		if (providerConfigs.size() == 0) {
			return;
		}

		// The head of the list is the current provider; mProviderRotation and removeCurrentProvider
		// drop it to rotate to the next one.
		JSONObject config = providerConfigs.get(0);
		String provider_name = config.optString("name", "");

		if (provider_name.equalsIgnoreCase("vungle")) {
			currentProvider = new ProviderVungle(config, activity, context);
		} else if (provider_name.equalsIgnoreCase("adcolony")) {
			currentProvider = new ProviderAdColony();
		} else if (provider_name.equalsIgnoreCase("applifier")) {
			currentProvider = new ProviderApplifier();
		} else if (provider_name.equalsIgnoreCase("flurry")) {
			currentProvider = new ProviderFlurry();
		} else {
			return;
		}

		currentProvider.addObserver(this);
		currentProvider.startUpdates();
	}

	/**
	 * Draws an entry by weight; on a tablet the nested "tablet" object replaces the configuration
	 * passed on, while the name still comes from the outer entry. The chosen entry is swapped to
	 * index 0 after the provider is created.
	 */
	private void initInterstitialProvider() {
		if (interstitialConfigs.size() == 0) {
			return;
		}

		int index = randomIndexForProviderList(interstitialConfigs);
		JSONObject config = interstitialConfigs.get(index);
		String provider_name = config.optString("name", "");

		if (isTablet() && config.has("tablet")) {
			try {
				config = config.getJSONObject("tablet");
			} catch (JSONException ex) {

			}
		}

		if (provider_name.equalsIgnoreCase("mopub")) {
			currentInterstitialProvider = new ProviderMoPub(config, activity, context);

		} else if (provider_name.equalsIgnoreCase("chartboost")) {
			currentInterstitialProvider = new ProviderChartboost(config, activity, context);

		} else if (provider_name.equalsIgnoreCase("facebook")) {
			currentInterstitialProvider = new ProviderFacebook(config, activity, context);
		} else {
			return;
		}

		currentInterstitialProvider.addObserver(this);
		if (index > 0) {
			Collections.swap(interstitialConfigs, index, 0);
		}
	}

	/**
	 * Built from the default locale and tablet flag, independently of the fetched configuration.
	 */
	private void initStartupInterstitialProvider() {
		String languageCode = Locale.getDefault().toString();
		startupInterstitialProvider = new ProviderStartupMoPub(languageCode, isTablet(), activity, context);
		startupInterstitialProvider.addObserver(this);
	}

	/**
	 * Weighted draw: with probabilities 1 and 3 the total is 4, and a value up to 1 picks index 0,
	 * otherwise index 1. A total of 0 falls back to index 0.
	 */
	private int randomIndexForProviderList(ArrayList<JSONObject> configs) {
		double max_prob = 0;
		for (JSONObject object : configs) {
			max_prob += object.optDouble("probability", 0);
		}

		double val = Math.random() * max_prob;
		double accumulated_prob = 0;
		int i = 0;
		for (JSONObject object : configs) {
			accumulated_prob += object.optDouble("probability", 0);
			if (val <= accumulated_prob) {
				return i;
			}
			++i;
		}

		return 0;
	}

	/**
	 * Reporting NOT_AVAILABLE makes update schedule a rotation; the stopUpdates that follows when
	 * the list is empty cancels it again, otherwise the next entry starts at once.
	 */
	private void removeCurrentProvider() {
		if(currentProvider != null)
			currentProvider.stopUpdates();
		currentProvider = null;
		providerConfigs.remove(0);
		this.update(this, Status.NOT_AVAILABLE);
		if(providerConfigs.size() == 0) {
			this.stopUpdates();
		} else {
			initProvider();
		}		
	}

	/**
	 * A stored 0 under "mops.whatads.daily_view_cap" blocks the ad; an absent key reads as -1 and
	 * allows it.
	 */
	public void showAd() {
		if(currentProvider != null) {
			if(preferences.getInt("mops.whatads.daily_view_cap", -1) != 0)
				currentProvider.showAd();
			else
				this.update(currentProvider, Status.VIEW_CAP_REACHED);
		}
	}

	/**
	 * False when no interstitial provider was created.
	 */
	public boolean showInterstitial() {
		if(currentInterstitialProvider == null) {
			return false;
		}

		return currentInterstitialProvider.showInterstitial();
	}

	public boolean showStartupInterstitial() {
		if(startupInterstitialProvider == null) {
			return false;
		}
		return startupInterstitialProvider.showInterstitial();
	}

	public void setUserID(String userID) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("mops.whatads.userID", userID);
		editor.commit();
	}

	// a screen diagonal above six inches counts as a tablet
	private boolean isTablet() {
	    DisplayMetrics dm = new DisplayMetrics();
	    this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int width=dm.widthPixels;
	    int height=dm.heightPixels;
	    int dens=dm.densityDpi;
	    // Example: 1080 by 1920 pixels at 320 dpi gives 3.375 by 6 inches, a diagonal of about
	    // 6.88, so it counts as a tablet.
	    double wi=(double)width/dens;
	    double hi=(double)height/dens;
	    double x = Math.pow(wi,2);
	    double y = Math.pow(hi,2);

	    
	    return Math.sqrt(x+y)>6;
	}
	
	/**
	 * Non-Status arguments and repeats of the last status are ignored, so two FINISHED reports in
	 * a row charge the caps once. Listeners are told before the status is acted on: FINISHED
	 * charges the current provider's caps, NOT_AVAILABLE schedules a rotation, AVAILABLE cancels
	 * it, and VIEW_CAP_REACHED drops the current provider and stops rotating.
	 */
	@Override
	public void update(Observable obj, Object arg) {
		if(arg instanceof Status && this.mStatus != arg) {
			this.mStatus = (Status) arg;
			for(WhatAdsListener listener : mListeners) {
				listener.onStatusUpdate(mStatus);
			}
			if(arg == Status.FINISHED) {
				if(currentProvider != null) {
					this.decrementViewcap(currentProvider.getName());
				}
			} else if(arg == Status.NOT_AVAILABLE) {
				this.startUpdates();
			} else if (arg == Status.AVAILABLE) {
				this.stopUpdates();
			} else if(arg == Status.VIEW_CAP_REACHED) {
				if(currentProvider != null)
					currentProvider.stopUpdates();
				currentProvider = null;
				this.stopUpdates();
			}
		}
	}

	/**
	 * False when no provider is active.
	 */
	public boolean isVideoAvailable() {
		return currentProvider != null ? currentProvider.isVideoAvailable() : false;
	}

	public void addListener(WhatAdsListener listener) {
		this.mListeners.add(listener);
	}

	/**
	 * Schedules one rotation; the runnable reschedules itself while entries remain.
	 */
	public synchronized void startUpdates() {
		mHandler.postDelayed(mProviderRotation, UPDATE_INTERVAL);
	}

	/**
	 * Removes any pending rotation posts from the handler queue.
	 */
	public synchronized void stopUpdates() {
		mHandler.removeCallbacks(mProviderRotation);
	}

}
