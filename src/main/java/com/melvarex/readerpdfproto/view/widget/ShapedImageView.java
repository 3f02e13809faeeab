/*
 * Clips an ImageView's drawing to a shape that is rebuilt on every draw from the current size. The
 * shape is the whole view, the oval inscribed in it, or a closed path through CUSTOM points given
 * as fractions of the size. The shape color is painted inside the clip first, then the image on
 * top. OUTSIDE inverts the path's fill so only the area around the shape is drawn. Each setter
 * just stores its value and invalidates.
 */
package com.melvarex.readerpdfproto.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.ImageView;

import com.melvarex.readerpdfproto.model.PlacementZone;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageView qui ne dessine son image (et sa couleur de forme) qu'à l'intérieur ou qu'à l'extérieur
 * d'une forme : rectangle, ovale inscrit dans la vue ou courbe définie par des {@link CurvePoint}.
 */
public class ShapedImageView extends ImageView {

	/**
	 * INSIDE : dessin dans la forme (boutons, masques) ; OUTSIDE : dessin autour de la forme
	 * (cache posé sur une enrichement pour la découper à la forme de sa zone).
	 */
	public enum DrawDirection {
		INSIDE, OUTSIDE
	}

	private DrawDirection drawDirection = DrawDirection.INSIDE;
	private PlacementZone.ZoneShape zoneShape = PlacementZone.ZoneShape.RECTANGLE;
	/**
	 * Kept across calls; addPointFactorsList appends, so points from several calls form one shape.
	 */
	private List<CurvePoint> pointFactorsList = new ArrayList<>();
	private int shapeBackgroundColor = Color.TRANSPARENT;
	private Path shapePath = new Path();

	public ShapedImageView(Context context) {
		super(context);
		// FIT_XY stretches the image over the full view, the same box the shape fractions refer
		// to.
		setScaleType(ScaleType.FIT_XY);
	}

	public void setDrawShapeDirection(DrawDirection drawDirection) {
		this.drawDirection = drawDirection;
		invalidate();
	}

	public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
		this.zoneShape = zoneShape;
		invalidate();
	}

	/**
	 * Points de la forme CUSTOM, en fractions de la largeur et de la hauteur de la vue
	 */
	public void addPointFactorsList(List<CurvePoint> pointFactorsList) {
		this.pointFactorsList.addAll(pointFactorsList);
		invalidate();
	}

	/**
	 * Remplit la forme avec cette couleur, sous l'image
	 */
	public void drawShapeWithBackgroundColor(int color) {
		this.shapeBackgroundColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		buildShapePath(getWidth(), getHeight());
		canvas.save();
		// Restored after super.onDraw, so the clip covers the color and the image but nothing
		// drawn later.
		canvas.clipPath(shapePath);
		canvas.drawColor(shapeBackgroundColor);
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * Construit le chemin de la forme ; pour OUTSIDE son remplissage est inversé, le clip garde
	 * alors tout sauf la forme.
	 */
	private void buildShapePath(int width, int height) {
		shapePath.reset();
		if (zoneShape == PlacementZone.ZoneShape.OVAL) {
			shapePath.addOval(new RectF(0, 0, width, height), Path.Direction.CW);
		} else if (zoneShape == PlacementZone.ZoneShape.CUSTOM && !pointFactorsList.isEmpty()) {
			PointF first = pointFactorsList.get(0).getMainPoint();
			shapePath.moveTo(first.x * width, first.y * height);
			// Each point carries the controls of the curve that reaches it; the last curve goes
			// back to the first point.
			for (int i = 1; i <= pointFactorsList.size(); i++) {
				// The modulo wraps the last step back to index 0 to close the outline. With 3
				// points the curves go to points 1, 2 and then 0, and point 0's controls shape
				// that last curve.
				CurvePoint curvePoint = pointFactorsList.get(i % pointFactorsList.size());
				PointF point = curvePoint.getMainPoint();
				PointF control1 = curvePoint.getFirstControlPoint();
				PointF control2 = curvePoint.getSecondControlPoint();
				if (control1 != null && control2 != null) {
					shapePath.cubicTo(control1.x * width, control1.y * height, control2.x * width, control2.y * height, point.x * width, point.y * height);
				} else if (control1 != null || control2 != null) {
					// With only one control set, the curve is quadratic through that one.
					PointF control = control1 != null ? control1 : control2;
					shapePath.quadTo(control.x * width, control.y * height, point.x * width, point.y * height);
				} else {
					shapePath.lineTo(point.x * width, point.y * height);
				}
			}
			shapePath.close();
		} else {
			shapePath.addRect(0, 0, width, height, Path.Direction.CW);
		}
		shapePath.setFillType(drawDirection == DrawDirection.OUTSIDE ? Path.FillType.INVERSE_WINDING : Path.FillType.WINDING);
	}
}
