package com.melvarex.readerpdfproto.muPDF;

/**
 * A colour separation (plate) of a page, as MuPDFCore.getSep returns it.
 */
public class Separation
{
	final public String name;
	final public int rgba;
	final public int cmyk;

	public Separation(String name, int rgba, int cmyk) {
		this.name = name;
		this.rgba = rgba;
		this.cmyk = cmyk;
	}
}
