/*
 * Holds the URL of an outside link. acceptVisitor routes it to visitExternal.
 */
package com.melvarex.readerpdfproto.muPDF;

/**
 * A link to a URL.
 */
public class LinkInfoExternal extends LinkInfo
{
	final public String url;

	public LinkInfoExternal(float l, float t, float r, float b, String u) {
		super(l, t, r, b);
		url = u;
	}

	@Override
	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitExternal(this);
	}
}
