package com.bradavan.ui;

import android.widget.RelativeLayout;

/**
 * Receives the modal view's events.
 */
public interface IModalViewListener {

	/**
	 * The panel is shown for the given object; its content goes into the given layout.
	 */
	void onShow(Object item, RelativeLayout container);

	void onClose();

	/**
	 * A show for another object closes the panel first.
	 */
	void onCloseBeforeOpening(Object item);

	/**
	 * The panel was fully opened (true) or left the fully open state (false), for a host that
	 * locks the orientation while it is extended.
	 */
	void extentionChanged(boolean extended);
}
