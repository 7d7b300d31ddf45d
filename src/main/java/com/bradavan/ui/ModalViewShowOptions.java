package com.bradavan.ui;

/**
 * How ModalView.show opens the panel, for each orientation: its size as a percentage of the
 * screen or in dp (0 for neither, which opens half the screen), whether it can be extended to
 * full screen and the host's orientation locked then, and its background opacity (0 to 255).
 * Whether a progress bar shows and whether a swipe may close the panel hold for both. A null
 * orientation reads the portrait values.
 */
public class ModalViewShowOptions {

	private final int[] _viewSizePerc = new int[2];
	private final int[] _viewSizeDp = new int[2];
	private final boolean[] _makeExtensible = new boolean[2];
	private final boolean[] _orientationLockedWhenExtended = new boolean[2];
	private final int[] _opacity = { 255, 255 };
	private boolean _showProgressBar;
	private boolean _closable = true;

	private static int index(DeviceOrientation orientation) {
		return orientation == DeviceOrientation.Landscape ? 1 : 0;
	}

	public int getViewSizePerc(DeviceOrientation orientation) {
		return _viewSizePerc[index(orientation)];
	}

	public void setViewSizePerc(DeviceOrientation orientation, int percentage) {
		_viewSizePerc[index(orientation)] = percentage;
	}

	public int getViewSizeDp(DeviceOrientation orientation) {
		return _viewSizeDp[index(orientation)];
	}

	public void setViewSizeDp(DeviceOrientation orientation, int dp) {
		_viewSizeDp[index(orientation)] = dp;
	}

	public boolean isMakeExtensible(DeviceOrientation orientation) {
		return _makeExtensible[index(orientation)];
	}

	public void setMakeExtensible(DeviceOrientation orientation, boolean extensible) {
		_makeExtensible[index(orientation)] = extensible;
	}

	public boolean isOrientationLockedWhenExtended(DeviceOrientation orientation) {
		return _orientationLockedWhenExtended[index(orientation)];
	}

	public void setOrientationLockedWhenExtended(DeviceOrientation orientation, boolean locked) {
		_orientationLockedWhenExtended[index(orientation)] = locked;
	}

	public int getOpacity(DeviceOrientation orientation) {
		return _opacity[index(orientation)];
	}

	public void setOpacity(DeviceOrientation orientation, int opacity) {
		_opacity[index(orientation)] = opacity;
	}

	public boolean isShowProgressBar() {
		return _showProgressBar;
	}

	public void setShowProgressBar(boolean showProgressBar) {
		_showProgressBar = showProgressBar;
	}

	public boolean isClosable() {
		return _closable;
	}

	public void setClosable(boolean closable) {
		_closable = closable;
	}
}
