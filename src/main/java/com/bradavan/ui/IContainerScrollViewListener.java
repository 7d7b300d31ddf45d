package com.bradavan.ui;

/**
 * Receives where the content of a ContainerScrollView has scrolled to.
 */
public interface IContainerScrollViewListener {
	void onTopReached();

	void onBottomReached();

	void onMiddle();
}
