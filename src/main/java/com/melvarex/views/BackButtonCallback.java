package com.melvarex.views;

/**
 * Receives the back button presses of a view or activity.
 */
public interface BackButtonCallback
{
	/**
	 * @return true if the press was handled, false to let the caller handle it normally
	 */
	boolean onBackButtonPressedEventHandled();
}
