package com.bradavan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * The scroll view that holds the modal view's content. While scrolling is off its touches drag
 * the modal view; while it is on the content scrolls. It tells its listener when the content
 * reaches the top, the bottom or a point between.
 */
public class ContainerScrollView extends ScrollView {

	private ModalView _modalView;
	private IContainerScrollViewListener _scrollViewListener;
	private boolean _scrollingEnabled = false;

	/**
	 * Hands touches to the modal view while scrolling is off; otherwise leaves them to the scroll
	 * view.
	 */
	public final OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!_scrollingEnabled && _modalView != null)
				return _modalView.onModalViewTouch(event);
			return false;
		}
	};

	public ContainerScrollView(Context context) {
		super(context);
		setOnTouchListener(mOnTouchListener);
	}

	public ContainerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(mOnTouchListener);
	}

	public ContainerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOnTouchListener(mOnTouchListener);
	}

	public void setModalView(ModalView modalView) {
		_modalView = modalView;
	}

	public void setScrollViewListener(IContainerScrollViewListener scrollViewListener) {
		_scrollViewListener = scrollViewListener;
	}

	public void setScrollingEnabled(boolean enabled) {
		_scrollingEnabled = enabled;
	}

	/**
	 * While scrolling is off the whole gesture comes here, so that it drags the modal view even
	 * when it starts on the content.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !_scrollingEnabled || super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (_scrollViewListener == null)
			return;
		View child = getChildAt(0);
		if (t <= 0)
			_scrollViewListener.onTopReached();
		else if (child != null && t + getHeight() >= child.getHeight())
			_scrollViewListener.onBottomReached();
		else
			_scrollViewListener.onMiddle();
	}
}
