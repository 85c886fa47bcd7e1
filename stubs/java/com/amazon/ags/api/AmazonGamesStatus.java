// Stand-in for Amazon GameCircle (com.amazon.ags.api): why the service is not ready.
package com.amazon.ags.api;

public enum AmazonGamesStatus {
	CANNOT_BIND_TO_SERVICE, SERVICE_DISCONNECTED, SERVICE_TOO_OLD
}
