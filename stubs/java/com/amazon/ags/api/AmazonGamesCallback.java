// Stand-in for Amazon GameCircle (com.amazon.ags.api): told whether the service became ready.
package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceReady();

	void onServiceNotReady(AmazonGamesStatus reason);
}
