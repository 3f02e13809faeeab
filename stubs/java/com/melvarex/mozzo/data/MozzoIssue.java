// Stand-in for the Mozzo reader engine's issue description (com.melvarex.mozzo.data.MozzoIssue), which cannot be
// had: only its reading direction, which the app stores on each issue and hands to the readers.
package com.melvarex.mozzo.data;

public class MozzoIssue {

	/** Order of the pages: left to right, or right to left (pages are then turned with a swipe to the right). */
	public enum ReadingDirection {
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT
	}
}
