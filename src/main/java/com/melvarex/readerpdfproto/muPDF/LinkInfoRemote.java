/*
 * Holds the file, page and new-window flag of a link into another document. acceptVisitor routes
 * it to visitRemote, which MuPDFPageView leaves empty.
 */
package com.melvarex.readerpdfproto.muPDF;

/**
 * A link to a page of another document file.
 */
public class LinkInfoRemote extends LinkInfo
{
	final public String fileSpec;
	final public int pageNumber;
	final public boolean newWindow;

	public LinkInfoRemote(float l, float t, float r, float b, String f, int p, boolean n) {
		super(l, t, r, b);
		fileSpec = f;
		pageNumber = p;
		newWindow = n;
	}

	@Override
	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitRemote(this);
	}
}
