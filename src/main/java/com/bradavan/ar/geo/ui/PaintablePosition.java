package com.bradavan.ar.geo.ui;

import android.graphics.Canvas;
import android.view.View;

/**
 * Holds another paintable at a screen position, rotation (degrees) and scale: it sets that
 * object's matrix and paints the object under it.
 */
public class PaintablePosition extends PaintableObject {
	private PaintableObject object;
	private float scale;

	public PaintablePosition(PaintableObject object, float x, float y, float rotation, float scale) {
		set(object, x, y, rotation, scale);
	}

	public void set(PaintableObject object, float x, float y, float rotation, float scale) {
		this.object = object;
		this.scale = scale;
		object.matrix.reset();
		object.matrix.postScale(scale, scale);
		object.matrix.postRotate(rotation);
		object.matrix.postTranslate(x, y);
		matrix.set(object.matrix);
	}

	@Override
	public float getWidth() {
		return object.getWidth() * scale;
	}

	@Override
	public float getHeight() {
		return object.getHeight() * scale;
	}

	@Override
	public void paint(Canvas canvas, View view) {
		if (canvas == null || object == null)
			return;
		canvas.save();
		canvas.concat(object.matrix);
		object.paint(canvas, view);
		canvas.restore();
	}
}
