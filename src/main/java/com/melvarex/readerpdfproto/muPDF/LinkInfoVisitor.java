/*
 * Visitor over link kinds, with one abstract callback each for internal, external and remote
 * links.
 */
package com.melvarex.readerpdfproto.muPDF;

public abstract class LinkInfoVisitor
{
	abstract public void visitInternal(LinkInfoInternal li);
	abstract public void visitExternal(LinkInfoExternal li);
	abstract public void visitRemote(LinkInfoRemote li);
}
