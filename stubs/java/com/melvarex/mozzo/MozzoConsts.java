// Stand-in for the Mozzo reader engine's constants, which cannot be had: the resource ids the host activity hands
// to the engine for its full-screen web and video overlays, and the engine version shown in the settings.
package com.melvarex.mozzo;

public class MozzoConsts {

	public static final String VERSION = "1.0 (stand-in)";

	public static int RES_DRAW_CLOSE_BMP;
	public static int RES_DRAW_CLOSE_SEL;
	public static int RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW;
	public static int RES_WEBVIEW_VIDEO_FULLSCREEN;
	public static int RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT;
	public static int RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT;
	public static int RES_ID_FULLSCREEN_WEBVIEW;
	public static int RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON;
	public static int RES_ID_FULLSCREEN_WEBVIEW_LOADER;
}
