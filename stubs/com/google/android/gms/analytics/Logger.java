// Stand-in for Google Analytics (Play services analytics SDK, an outside analytics service): its logger, which logs nothing.
package com.google.android.gms.analytics;

public final class Logger {

	public static final class LogLevel {
		public static final int VERBOSE = 0;

		private LogLevel() {
		}
	}

	Logger() {
	}

	public void setLogLevel(int level) {
	}
}
