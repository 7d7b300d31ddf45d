package com.bradavan.ar.geo.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A circle standing on its position: centred horizontally, with its bottom at the point, as the
 * marker hit test takes icon-like paintables to be.
 */
public class PaintableCircle extends PaintableObject {
	private final float radius;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PaintableCircle(int color, float radius, boolean fill) {
		this.radius = radius;
		paint.setColor(color);
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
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
		canvas.drawCircle(0, -radius, radius, paint);
	}
}
