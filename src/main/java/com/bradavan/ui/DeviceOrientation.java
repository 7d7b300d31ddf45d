package com.bradavan.ui;

/**
 * The two layouts of the modal view.
 */
public enum DeviceOrientation {
	Portrait, Landscape
}
