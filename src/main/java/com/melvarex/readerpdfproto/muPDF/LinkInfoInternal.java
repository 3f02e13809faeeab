/*
 * Holds the target page of an in-document link. MuPDFPageView's visitor turns it into
 * ReaderViewController.goToPage.
 */
package com.melvarex.readerpdfproto.muPDF;

/**
 * A link to another page of the same document (0-based page number).
 */
public class LinkInfoInternal extends LinkInfo
{
	final public int pageNumber;

	public LinkInfoInternal(float l, float t, float r, float b, int p) {
		super(l, t, r, b);
		pageNumber = p;
	}

	@Override
	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitInternal(this);
	}
}
