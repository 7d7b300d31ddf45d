package com.bradavan.ar.geo.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A GPS position symbol: a ring with a dot inside, standing on its position like PaintableCircle.
 */
public class PaintableGps extends PaintableObject {
	private final float radius, innerRadius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PaintableGps(float radius, float innerRadius, int color) {
		this.radius = radius;
		this.innerRadius = innerRadius;
		paint.setColor(color);
	}

	@Override
	public float getWidth() {
		return 2 * radius;
	}

	@Override
	public float getHeight() {
		return 2 * radius;
	}

	@Override
	public void paint(Canvas canvas, View view) {
		if (canvas == null)
			return;
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(0, -radius, radius, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(0, -radius, innerRadius, paint);
	}
}
