/*
 * Each event method writes one log line under the Evdefen-event tag: events at info level, session
 * and page-view calls at verbose level. Nothing leaves the device.
 */
package com.evdefen.android.apps.evdefen;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service, which is not part of this build: every call only writes to
 * the log.
 */
public class FlurryEvent {
	private static final String TAG = "Evdefen-event";

	public static void onEvent(String event, Map<String, String> data) {
		Log.i(TAG, event + " " + data);
	}

	public static void onEvent(String event, Throwable error) {
		Log.i(TAG, event + " " + error);
	}

	public static void onStartSession(Context context) {
		// The simple class name tells screens apart, e.g. starting a BugActivity logs "start
		// BugActivity".
		Log.v(TAG, "start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.v(TAG, "end " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		Log.v(TAG, "page view");
	}

	/**
	 * @return the JIRA username the events are reported for
	 */
	public static String setUserId() {
		// Returns the stored username: getUserId gets it as its argument, and if that is null, it
		// asks Prefs again.
		return getUserId(Prefs.getUsername());
	}

	/**
	 * @return the given id, or the stored JIRA username when it is null
	 */
	public static String getUserId(String id) {
		return id == null ? Prefs.getUsername() : id;
	}
}
