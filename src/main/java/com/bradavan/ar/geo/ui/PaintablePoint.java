/*
 * Draws a dot inside an 8 by 8 box whose top-left corner is at (x, y), so the centre sits RADIUS
 * in from that corner on both axes.
 */
package com.bradavan.ar.geo.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A small dot of one colour, filled or drawn as a ring.
 */
public class PaintablePoint extends PaintableObject {
	private static final float RADIUS = 4f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PaintablePoint(int color, boolean fill) {
		paint.setColor(color);
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
	}

	@Override
	public float getWidth() {
		return 2 * RADIUS;
	}

	@Override
	public float getHeight() {
		return 2 * RADIUS;
	}

	@Override
	public void paint(Canvas canvas, View view) {
		if (canvas == null)
			return;
		canvas.drawCircle(getX() + RADIUS, getY() + RADIUS, RADIUS, paint);
	}
}
