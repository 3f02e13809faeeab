/*
 * Base of the link kinds. Callers dispatch on the kind through acceptVisitor.
 */
package com.melvarex.readerpdfproto.muPDF;

import android.graphics.RectF;

/**
 * A link area of a page, in the page's own units (those of MuPDFCore.getPageSize). The native
 * side builds the three kinds below.
 */
public class LinkInfo
{
	final public RectF rect;

	public LinkInfo(float l, float t, float r, float b) {
		rect = new RectF(l, t, r, b);
	}

	/**
	 * Calls no visitor method, so a plain LinkInfo is ignored by visitors.
	 */
	public void acceptVisitor(LinkInfoVisitor visitor) {
	}
}
