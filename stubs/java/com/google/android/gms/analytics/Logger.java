// Stand-in for Google Analytics (com.google.android.gms.analytics): the SDK's log level.
package com.google.android.gms.analytics;

public class Logger {
	public enum LogLevel {
		VERBOSE, INFO, WARNING, ERROR
	}

	private LogLevel level = LogLevel.WARNING;

	public void setLogLevel(LogLevel level) {
		this.level = level;
	}
}
