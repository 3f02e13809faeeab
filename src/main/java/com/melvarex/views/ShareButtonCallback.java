/*
 * WebContentView calls it on each share tap while its receiver is still referenced.
 */
package com.melvarex.views;

/**
 * Receives the presses of a screen's share button.
 */
public interface ShareButtonCallback
{
	void onShareButtonPressed();
}
