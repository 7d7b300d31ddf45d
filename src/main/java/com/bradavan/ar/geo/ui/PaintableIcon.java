package com.bradavan.ar.geo.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

/**
 * A bitmap drawn into a width by height box; a null bitmap draws nothing.
 */
public class PaintableIcon extends PaintableObject {
	private Bitmap bitmap;
	private int width, height;
	private final RectF box = new RectF();

	public PaintableIcon(Bitmap bitmap, int width, int height) {
		set(bitmap, width, height);
	}

	public void set(Bitmap bitmap, int width, int height) {
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
	}

	/**
	 * Frees the bitmap; the icon then draws nothing.
	 */
	public void deallocateBitmap() {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
		bitmap = null;
	}

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public float getHeight() {
		return height;
	}

	@Override
	public void paint(Canvas canvas, View view) {
		if (canvas == null || bitmap == null || bitmap.isRecycled())
			return;
		box.set(getX(), getY(), getX() + width, getY() + height);
		canvas.drawBitmap(bitmap, null, box, null);
	}
}
