// Stand-in for the SponsorPay (Fyber) SDK's SPMediationConfigurator: each mediation adapter's
// settings, kept by adapter name.
package com.sponsorpay.mediation;

import java.util.HashMap;
import java.util.Map;

public enum SPMediationConfigurator {
	INSTANCE;

	private final Map<String, Map<String, Object>> configurations = new HashMap<String, Map<String, Object>>();

	public synchronized Map<String, Object> getConfigurationForAdapter(String adapter) {
		Map<String, Object> configuration = configurations.get(adapter);
		if (configuration == null) {
			configuration = new HashMap<String, Object>();
			configurations.put(adapter, configuration);
		}
		return configuration;
	}
}
