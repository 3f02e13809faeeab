// Stand-in for the AT Internet (XITI) analytics SDK's Tracker. No network: every hit sent (screen views and
// touches, with the custom variables set before them) is kept in a field a test can read.
package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Records hits instead of sending them. Custom variables added before a hit travel with that hit and are then
 * cleared.
 */
public class Tracker {

	/** Every hit sent, oldest first. */
	public final List<Hit> hits = new ArrayList<Hit>();

	private final List<CustomVar> pendingCustomVars = new ArrayList<CustomVar>();

	Tracker() {
	}

	/** Keeps no configuration; calls the callback back at once, as when it is set. */
	public void setConfig(HashMap<String, Object> configuration, boolean override, SetConfigCallback callback) {
		if (callback != null) callback.setConfigEnd();
	}

	public Screens Screens() {
		return new Screens();
	}

	public Gestures Gestures() {
		return new Gestures();
	}

	public CustomVars CustomVars() {
		return new CustomVars();
	}

	/** A hit: a screen view or a touch, with its chapters, level 2 and custom variables. */
	public class Hit {
		public final String type;
		public final String name;
		public final String chapter1;
		public final String chapter2;
		public int level2;
		public List<CustomVar> customVars;

		Hit(String type, String name, String chapter1, String chapter2) {
			this.type = type;
			this.name = name;
			this.chapter1 = chapter1;
			this.chapter2 = chapter2;
		}

		void send() {
			customVars = new ArrayList<CustomVar>(pendingCustomVars);
			pendingCustomVars.clear();
			hits.add(this);
		}
	}

	public class Screen extends Hit {
		Screen(String name, String chapter1, String chapter2) {
			super("screen", name, chapter1, chapter2);
		}

		public Screen setLevel2(int level2) {
			this.level2 = level2;
			return this;
		}

		public void sendView() {
			send();
		}
	}

	public class Gesture extends Hit {
		Gesture(String name) {
			super("touch", name, null, null);
		}

		public Gesture setLevel2(int level2) {
			this.level2 = level2;
			return this;
		}

		public void sendTouch() {
			send();
		}
	}

	public class Screens {
		public Screen add(String name) {
			return new Screen(name, null, null);
		}

		public Screen add(String name, String chapter1) {
			return new Screen(name, chapter1, null);
		}

		public Screen add(String name, String chapter1, String chapter2) {
			return new Screen(name, chapter1, chapter2);
		}
	}

	public class Gestures {
		public Gesture add(String name) {
			return new Gesture(name);
		}
	}

	public class CustomVars {
		/** Adds a custom variable to the next hit; a later value for the same slot and type replaces it. */
		public CustomVar add(int id, String value, CustomVar.CustomVarType type) {
			for (int i = pendingCustomVars.size() - 1; i >= 0; i--) {
				CustomVar old = pendingCustomVars.get(i);
				if (old.id == id && old.type == type) pendingCustomVars.remove(i);
			}
			CustomVar customVar = new CustomVar(id, value, type);
			pendingCustomVars.add(customVar);
			return customVar;
		}
	}
}
