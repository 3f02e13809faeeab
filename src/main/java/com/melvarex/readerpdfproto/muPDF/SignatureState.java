package com.melvarex.readerpdfproto.muPDF;

/** Class to represent the digital signature state of the currently-open file. */
enum SignatureState {
	/**
	 * Only these three states exist; code switching on them must handle each.
	 */
	NoSupport,
	Unsigned,
	Signed
};
