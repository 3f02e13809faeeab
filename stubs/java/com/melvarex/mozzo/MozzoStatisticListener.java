// Stand-in for the Mozzo reader engine's statistics listener, which cannot be had. The stand-in controller calls
// onReadPage each time a page shows; its documents have no menu of their own, print or interactive components, so
// it makes none of the other calls.
package com.melvarex.mozzo;

public interface MozzoStatisticListener {

	void onOpenMenu();

	void onOpenMenuSettings();

	void onOpenMenuPageController();

	void onPrint();

	/**
	 * @param pagesNumber the pages now visible, numbered from 1 (-1 marks an empty slot)
	 * @param changePage true when the reader turned to these pages, false when they show again
	 */
	void onReadPage(int[] pagesNumber, boolean changePage);

	void onInterractivityStart(String mediaName, String type, int page, boolean fullscreen);

	void onInterractivityStop(String mediaName);
}
