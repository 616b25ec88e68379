/*
 * Stand-in for Google Analytics' EasyTracker, which no registry serves: it keeps the app's
 * tracking calls compiling and running, and sends nothing anywhere.
 */
package com.google.android.apps.analytics.easytracking;

public class EasyTracker {
	private static final EasyTracker TRACKER = new EasyTracker();

	public static EasyTracker getTracker() {
		return TRACKER;
	}

	public void trackEvent(String category, String action, String label, long value) {
	}
}
