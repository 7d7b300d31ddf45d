package com.bradavan.ar.geo;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bradavan.geo.R;

/**
 * The two arrows that point to the selected marker when it is off screen: one at the left edge,
 * one at the right, vertically centred. It fills its parent; the arrows start hidden (alpha 0)
 * and AugmentedView shows the one that applies.
 */
public class ArrowView extends RelativeLayout {
	ImageView _arrowLeft;
	ImageView _arrowRight;

	public ArrowView(Context context) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_arrowLeft = arrow(context, R.drawable.arrow_left, RelativeLayout.ALIGN_PARENT_LEFT);
		_arrowRight = arrow(context, R.drawable.arrow_right, RelativeLayout.ALIGN_PARENT_RIGHT);
	}

	private ImageView arrow(Context context, int drawable, int edge) {
		ImageView arrow = new ImageView(context);
		arrow.setImageResource(drawable);
		arrow.setAlpha(0.0f);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(edge);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(arrow, lp);
		return arrow;
	}
}
