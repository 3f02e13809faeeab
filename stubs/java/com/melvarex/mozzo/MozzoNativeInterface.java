// Stand-in for the Mozzo reader engine's native bridge, which cannot be had. The stand-in has no native code: the
// flag the host sets is kept and read by nothing.
package com.melvarex.mozzo;

public class MozzoNativeInterface {

	public static boolean NATIVE_AVAILABLE = false;
}
