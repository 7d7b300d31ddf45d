/*
 * Wraps and draws a text label. The constructor sets the paints and the icon size, then set()
 * splits the text into lines and works out width and height. paint() reads those values back to
 * draw the background, the icon and the lines. set() can be called again to rewrap new text with
 * the same paints and icon.
 */
package com.bradavan.ar.geo.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A text box: light text on a dark rounded box, wrapped at a maximum width, with an optional icon
 * on its left and a margin all around.
 */
public class PaintableInfo extends PaintableObject {
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<String> lines = new ArrayList<String>();
	private final RectF box = new RectF();
	private final Bitmap icon;
	private final int iconWidth, iconHeight;
	private int margin;
	private float width, height;

	public PaintableInfo(String text, int margin, int maxWidth, Bitmap icon, int iconWidth, int iconHeight) {
		this.icon = icon;
		// With no icon both icon sizes are zero, so the height in set() depends only on the text.
		this.iconWidth = icon == null ? 0 : iconWidth;
		this.iconHeight = icon == null ? 0 : iconHeight;
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(24f);
		backgroundPaint.setColor(0xcc202020);
		set(text, margin, maxWidth);
	}

	/**
	 * Wraps the text word by word so that no line is wider than maxWidth, and sizes the box.
	 */
	public void set(String text, int margin, int maxWidth) {
		this.margin = margin;
		lines.clear();
		float widest = 0;
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			// The first word of a line is always accepted, so a single word wider than maxWidth
			// still gets a line of its own that is wider than maxWidth.
			String next = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && textPaint.measureText(next) > maxWidth) {
				lines.add(line.toString());
				widest = Math.max(widest, textPaint.measureText(line.toString()));
				line.setLength(0);
				line.append(word);
			} else {
				line.setLength(0);
				line.append(next);
			}
		}
		// The line still being built is added after the loop, so empty text gives one empty line
		// and the box is one line tall.
		lines.add(line.toString());
		widest = Math.max(widest, textPaint.measureText(line.toString()));
		float textHeight = lines.size() * textPaint.getFontSpacing();
		// For example, widest text 100, margin 10 and a 32-wide icon give 100 + 20 + 42 = 162.
		width = widest + 2 * margin + (icon == null ? 0 : iconWidth + margin);
		height = Math.max(textHeight, iconHeight) + 2 * margin;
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
		if (canvas == null)
			return;
		box.set(getX(), getY(), getX() + width, getY() + height);
		canvas.drawRoundRect(box, margin, margin, backgroundPaint);
		float left = getX() + margin;
		if (icon != null && !icon.isRecycled()) {
			box.set(left, getY() + margin, left + iconWidth, getY() + margin + iconHeight);
			canvas.drawBitmap(icon, null, box, null);
			left += iconWidth + margin;
		}
		// ascent() is negative, so subtracting it moves the first baseline down until the text's
		// top sits at the margin.
		float baseline = getY() + margin - textPaint.ascent();
		for (String line : lines) {
			canvas.drawText(line, left, baseline, textPaint);
			baseline += textPaint.getFontSpacing();
		}
	}
}
