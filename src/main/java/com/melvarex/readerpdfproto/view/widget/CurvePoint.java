/*
 * Holds one vertex of a custom shape and the optional control points of the segment that ends at
 * it. ShapedImageView scales these fractions by its size and draws a line, a quadratic curve or a
 * cubic curve, depending on how many controls are set.
 */
package com.melvarex.readerpdfproto.view.widget;

import android.graphics.PointF;

/**
 * Point d'une forme personnalisée, avec au plus deux points de contrôle (null si absents) pour
 * la courbe qui y arrive. Les coordonnées sont des fractions de la taille de la vue dessinée.
 * @see ShapedImageView
 */
public class CurvePoint {

	private PointF mainPoint;
	private PointF firstControlPoint;
	private PointF secondControlPoint;

	public CurvePoint(PointF mainPoint, PointF firstControlPoint, PointF secondControlPoint) {
		this.mainPoint = mainPoint;
		this.firstControlPoint = firstControlPoint;
		this.secondControlPoint = secondControlPoint;
	}

	public PointF getMainPoint() {
		return mainPoint;
	}

	public PointF getFirstControlPoint() {
		return firstControlPoint;
	}

	public PointF getSecondControlPoint() {
		return secondControlPoint;
	}
}
