// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier): hands out
// the advertising id that the run or test sets in the system property "advertising.id", else one
// random id made once per process, as a device keeps its id.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
	private static final String DEFAULT_ID = UUID.randomUUID().toString();

	public static Info getAdvertisingIdInfo(Context context) {
		return new Info(System.getProperty("advertising.id", DEFAULT_ID));
	}

	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
