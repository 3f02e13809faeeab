package com.melvarex.readerpdfproto.view;

/**
 * Zone d'une enrichement dans son {@link EnrichementsLayout} : origine et taille exprimées en
 * fractions de la largeur et de la hauteur du layout (0.5 = la moitié).
 */
public class EnrichementViewZone {

	private float originXFactor;
	private float originYFactor;
	private float widthFactor;
	private float heightFactor;

	public float getOriginXFactor() {
		return originXFactor;
	}

	public void setOriginXFactor(float originXFactor) {
		this.originXFactor = originXFactor;
	}

	public float getOriginYFactor() {
		return originYFactor;
	}

	public void setOriginYFactor(float originYFactor) {
		this.originYFactor = originYFactor;
	}

	public float getWidthFactor() {
		return widthFactor;
	}

	public void setWidthFactor(float widthFactor) {
		this.widthFactor = widthFactor;
	}

	public float getHeightFactor() {
		return heightFactor;
	}

	public void setHeightFactor(float heightFactor) {
		this.heightFactor = heightFactor;
	}
}
