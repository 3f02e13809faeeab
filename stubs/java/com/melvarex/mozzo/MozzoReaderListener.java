// Stand-in for the Mozzo reader engine's listener of reader events, which cannot be had: the engine tells it of a
// tap on the page, on which the host's menu opens.
package com.melvarex.mozzo;

public interface MozzoReaderListener {

	void onSingleTap();
}
