package com.bradavan.ar.geo.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;

/**
 * Something drawn over the camera view. It draws in its own coordinates, with its top-left corner
 * at (x, y); matrix is the transform that places it on screen (see PaintablePosition), and hit
 * tests map its corners through the same matrix.
 */
public abstract class PaintableObject {
	public Matrix matrix = new Matrix();
	private float x = 0, y = 0;

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setCoordinates(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public abstract float getWidth();

	public abstract float getHeight();

	public abstract void paint(Canvas canvas, View view);
}
