package com.bradavan.ar.geo.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A GPS position symbol: a ring with a dot inside, standing on its position like PaintableCircle.
 */
public class PaintableGps extends PaintableCircle {
	private final float innerRadius;
	private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PaintableGps(float radius, float innerRadius, int color) {
		super(color, radius, false);
		this.innerRadius = innerRadius;
		dot.setColor(color);
	}

	@Override
	public void paint(Canvas canvas, View view) {
		super.paint(canvas, view);
		if (canvas == null)
			return;
		canvas.drawCircle(0, -getHeight() / 2, innerRadius, dot);
	}
}
