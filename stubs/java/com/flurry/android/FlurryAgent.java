package com.flurry.android;

import java.util.Map;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK, which can't be had here: it takes the calls the app makes
 * and sends nothing.
 */
public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void setUserId(String userId) {
	}

	public static void onPageView() {
	}

	public static void logEvent(String event) {
	}

	public static void logEvent(String event, Map<String, String> parameters) {
	}
}
