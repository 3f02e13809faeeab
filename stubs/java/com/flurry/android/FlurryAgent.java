// Stand-in for the Flurry analytics SDK's FlurryAgent. No network: every event logged is kept in a field a
// test can read.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	/** An event as logged: its name and parameters (null when logged without). */
	public static final class Event {
		public final String name;
		public final Map<String, String> parameters;

		Event(String name, Map<String, String> parameters) {
			this.name = name;
			this.parameters = parameters;
		}
	}

	/** Every event logged, oldest first. */
	public static final List<Event> events = new ArrayList<Event>();

	private FlurryAgent() {
	}

	/**
	 * Ignores both arguments, unlike Flurry, where init starts the agent with that API key.
	 */
	public static void init(Context context, String key) {
	}

	public static void logEvent(String eventId) {
		events.add(new Event(eventId, null));
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		events.add(new Event(eventId, parameters));
	}
}
