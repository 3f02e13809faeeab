// Stand-in for the AT Internet (XITI) analytics SDK's SetConfigCallback.
package com.atinternet.tracker;

/** Called back once a configuration given to Tracker.setConfig is set. */
public interface SetConfigCallback {
	void setConfigEnd();
}
