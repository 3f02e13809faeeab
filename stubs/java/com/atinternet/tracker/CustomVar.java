// Stand-in for the AT Internet (XITI) analytics SDK's CustomVar (a custom variable sent with a hit).
package com.atinternet.tracker;

/** One custom variable: its slot, value and whether it is about the app or the screen. */
public class CustomVar {

	public enum CustomVarType {
		App, Screen
	}

	public final int id;
	public final String value;
	public final CustomVarType type;

	CustomVar(int id, String value, CustomVarType type) {
		this.id = id;
		this.value = value;
		this.type = type;
	}
}
