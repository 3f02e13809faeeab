/*
 * Describes one menu item: a label, a URL or action, an icon whose hover icon name is derived from
 * it, flags for the kind of entry, and a list of issues shown under it. Two entries are equal when
 * both name and action match.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;

public class MenuEntry {
	public String entryName;
	public String urlToOpen;
	public String entryAction;
	private String entryIconName;
	private String entryIconHoverName;


	private ArrayList<Issue> issuesArrayList = new ArrayList<>();

	public boolean isAWebInside;
	public boolean isAWebOutside;
	public boolean isACategory;
	public boolean isAKiosque;
	public boolean isALaUneMenu;

	public String getEntryIconName() {
		return entryIconName;
	}

	/**
	 * Setting the icon recomputes the hover name every time, so the two stay in step; the hover
	 * name has no setter of its own.
	 */
	public void setEntryIconName(String entryIconName) {
		this.entryIconName = entryIconName;
		entryIconHoverName = Utils.getHoverNameFromIconName(this.entryIconName);
	}

	public String getEntryIconHoverName() {
		return entryIconHoverName;
	}

	/**
	 * Returns the list itself, so callers fill it in place.
	 */
	public ArrayList<Issue> getIssuesArrayList() {
		return issuesArrayList;
	}

	@Override
	public boolean equals(Object anotherMenuEntry) {
		return TextUtils.equals(((MenuEntry)anotherMenuEntry).entryName, entryName) && TextUtils.equals(((MenuEntry)anotherMenuEntry).entryAction, entryAction);
	}
}
