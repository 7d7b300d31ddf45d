/*
 * Slides a panel over a host FrameLayout, in from the bottom edge in portrait or the right edge in
 * landscape, and lets the user drag it between hidden, partly open and fully open positions. The
 * moving panel _v is inflated from a layout chosen by orientation and added to the host rather
 * than to ModalView itself. Slides animate its translation, while a drag in progress changes its
 * layout margins. Callers open it with show, close it with hide, forward touches to
 * onModalViewTouch and call changeViewLayout when the orientation changes, which re-inflates the
 * panel and its content container. The IModalViewListener receives onShow with that container,
 * along with onCloseBeforeOpening, onClose and extentionChanged, and the flags _isHalfScreenUp and
 * _isTotallyOpen record where the panel rests for every one of these paths and for the scroll view
 * callbacks.
 */
package com.bradavan.ui;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * The Class ModalView. This class puts a sliding modal view inside a parent
 * frame layout, handling all the touch events and animations. The content
 * container is passed to the listener when the modal view is shown.
 * 
 */
public class ModalView extends RelativeLayout implements
		IContainerScrollViewListener {

	/**
	 * The animator of the latest slide. show, hide and a touch release each replace it, and
	 * isMoving reports whether it is still running. A release first sets it to null, so a gesture
	 * that picks no target leaves it null and starts nothing.
	 */
	private ObjectAnimator _modalViewAnimation;
	/**
	 * Receives onShow with the content container, plus onCloseBeforeOpening, onClose and
	 * extentionChanged. It is called without a null check, so it must be supplied.
	 */
	private IModalViewListener _modalViewListener;

	/**
	 * _v is the inflated panel that actually moves, parented by _viewDettaglio.
	 * _containerScrollLayoutChild is the content container inside its scroll view, which is handed
	 * to the listener. changeViewLayout replaces both with freshly inflated views, so a reference
	 * kept from before that call points at a detached view.
	 */
	private RelativeLayout _v, _containerScrollLayoutChild;
	/**
	 * Scroll view around the container. The touch handling turns its scrolling on and off
	 * depending on whether a gesture moves the panel or scrolls the content.
	 */
	private ContainerScrollView _customScrollView;
	/**
	 * Pointer y at press and at release, taken relative to the touched view. Their difference only
	 * decides whether a portrait release moves the panel up or down.
	 */
	private float _y1, _y2;
	/**
	 * Item given to the most recent show call that started a slide-in.
	 */
	private Object _lastGeoElementClicked;
	private FrameLayout _viewDettaglio;
	/**
	 * Screen size in pixels and density in dpi, read here and again in changeViewLayout. Every
	 * resting position is derived from them, and _dpi converts dp sizes with px = dp * _dpi / 160.
	 */
	private DisplayMetrics _metrics;
	private int _width, _height, _dpi;
	private LayoutInflater _inflater;
	/**
	 * Null until show(item, options) stores it. While it is null, the panel rests at half the
	 * screen and extensibility comes from _isExtensible.
	 */
	private ModalViewShowOptions _modalViewShowOptions;
	/**
	 * _changeBackgroundColor makes each background reset reapply _color. _firstAlternativeShow
	 * limits the progress-bar setup in show(item, options) to its first run. _hide, set by
	 * hideProgressBar, makes later setups hide the landscape bar.
	 */
	private boolean _changeBackgroundColor, _firstAlternativeShow, _hide;
	/**
	 * Arrow button that calls extendMinimize. Its rotation shows the state: 0 in portrait and 270
	 * in landscape while partly open, 180 and 90 while fully open.
	 */
	private ImageButton _openCloseButton;
	/**
	 * _color is the custom color with alpha 0xC8, painted on the rounded shape layer.
	 * _openBackgroundColor is the plain color used while fully open, white until
	 * changeBackgroundColor is called.
	 */
	private int _color, _openBackgroundColor;
	/**
	 * Offset between the raw pointer position and the panel's top or left margin at press. During
	 * a drag the margin is the raw position minus this offset, so the panel keeps its distance
	 * from the finger.
	 */
	private int _topSide, _leftSide;
	/**
	 * Pointer x at press and at release, the landscape counterpart of _y1 and _y2.
	 */
	private float _x1, _x2;
	/**
	 * True while the current gesture drags the panel, false while it scrolls the content.
	 * resetScrollView sets it to true, and onTopReached copies it into the scroll view's scrolling
	 * switch.
	 */
	boolean _moveModalView;
	/**
	 * Set by onBottomReached, and cleared by onTopReached and on each release.
	 */
	private boolean _bottomReached;
	/**
	 * True until the first ACTION_MOVE of a gesture, and reset on release. This way the fully open
	 * choice between dragging and scrolling is made once per gesture.
	 */
	private boolean _firstMovement;
	// indicate if the modal view is half open or just at the beginning
	private Boolean _isHalfScreenUp = false, _isTotallyOpen = false,
			_isExtensible = false, _isFirstTime = true;
	private Context _context;
	/**
	 * Last orientation passed to changeViewLayout. show(item, options) asks the options about
	 * extensibility for it, and hide and the reopen path pass it back to changeViewLayout to
	 * rebuild the panel.
	 */
	DeviceOrientation _currentDeviceOrientation;
	/**
	 * One params object, left-aligned and wrap-content, reused for the button each time it is
	 * added to a container.
	 */
	private RelativeLayout.LayoutParams _buttonLayout;
	private float _dpHeight;
	private float _dpWidth;

	/**
	 * Instantiates a new modal view.
	 * 
	 * @param context
	 *            the context
	 * @param modalViewListener
	 *            the modal view listener
	 * @param viewDettaglio
	 *            the frame layout that should be set as parent of the modal
	 *            view
	 */
	public ModalView(Context context, IModalViewListener modalViewListener,
			FrameLayout viewDettaglio) {
		super(context);

		// Initial state: no custom color, the first show(item, options) still has to set up the
		// progress bar, the bar is not hidden, and gestures drag the panel.
		_changeBackgroundColor = false;
		_firstAlternativeShow = true;
		_hide = false;
		_openBackgroundColor = Color.WHITE;
		_firstMovement = true;
		_moveModalView = true;
		_bottomReached = false;

		_context = context;

		// retrieve the listener
		_modalViewListener = modalViewListener;
		// Host the panel is added to. It may be null here, but onModalViewTouch invalidates it on
		// every event.
		_viewDettaglio = viewDettaglio;

		// sets the color of the background
		this.setBackgroundColor(Color.WHITE);
		this.setClickable(true);

		// retrieve all the informations related to the screen
		_metrics = _context.getResources().getDisplayMetrics();
		// These pixel sizes give the off-screen start of a slide (_height or _width) and the
		// default half position, for example 960 for a 1920 px height.
		_width = _metrics.widthPixels;
		_height = _metrics.heightPixels;
		_dpi = _metrics.densityDpi;
		// pixels per inch
		_dpHeight = _metrics.ydpi;
		_dpWidth = _metrics.xdpi;

		// creates the inflater to inflate the two diffenert types of layout
		_inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// The layout is chosen from the current configuration, because _currentDeviceOrientation
		// is not set yet. The portrait and landscape layouts use different ids for the scroll view
		// and the container.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// if it is portrait then inflate the first layout
			_v = (RelativeLayout) _inflater.inflate(
					R.layout.modal_view_portrait, this, false);
			// Inflating with this as root but not attaching gives _v RelativeLayout params. When
			// _v is added to the FrameLayout host, addView converts them, which is what allows
			// onModalViewTouch to cast them to FrameLayout.LayoutParams. The touch handling
			// therefore needs _v to be in a FrameLayout host.
			_customScrollView = (ContainerScrollView) _v
					.findViewById(R.id.containerScrollViewPortrait);
			_containerScrollLayoutChild = (RelativeLayout) _v
					.findViewById(R.id.containerScrollLayoutChildPortrait);
			// Gives the scroll view a back reference to this panel. changeViewLayout repeats the
			// call for every scroll view it inflates.
			_customScrollView.setModalView(this);
		} else {
			_v = (RelativeLayout) _inflater.inflate(
					R.layout.modal_view_landscape, this, false);
			_customScrollView = (ContainerScrollView) _v
					.findViewById(R.id.containerScrollViewLandscape);
			_containerScrollLayoutChild = (RelativeLayout) _v
					.findViewById(R.id.containerScrollLayoutChildLandscape);
			_customScrollView.setModalView(this);
		}

		if (_viewDettaglio != null) {
			// Only _v joins the host. ModalView is not added here, and its empty onLayout
			// positions nothing.
			_viewDettaglio.addView(_v);
		}

		// The container starts clickable but GONE. A show path makes it visible when the panel
		// slides in.
		_containerScrollLayoutChild.setClickable(true);
		// sets the container to invisible at the beginning
		_containerScrollLayoutChild.setVisibility(View.GONE);

		_containerScrollLayoutChild.setTop(0);

		// bring the container to the front
		_containerScrollLayoutChild.bringToFront();

		// if the modal view is a bit extended this button is clickable to open
		// completely the modal view
		_buttonLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// The button is built in code rather than inflated, so it survives every re-inflation of
		// the panel and is moved from container to container.
		_openCloseButton = new ImageButton(this.getContext());

		_buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The initial rotation matches the partly open arrow for the current orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			_openCloseButton.setRotation(0);
		else
			_openCloseButton.setRotation(270);

		_openCloseButton.setImageResource(R.drawable.detail_arrow_black);
		_openCloseButton.setBackgroundColor(Color.TRANSPARENT);
		_openCloseButton.setLayoutParams(_buttonLayout);

		// A tap toggles between fully open and the resting position through extendMinimize.
		_openCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				extendMinimize();
			}
		});
		// Hidden until a show path or changeViewLayout finds the panel extensible.
		_openCloseButton.setVisibility(View.GONE);

		// Routes onTopReached, onBottomReached and onMiddle from the scroll view back to this
		// object.
		_customScrollView.setScrollViewListener(this);

	}

	/**
	 * Toggles between fully open (translation 0 with the plain color) and the resting position,
	 * which it takes from the stored options: percentage first, then dp, else half the screen. It
	 * flips only _isTotallyOpen and calls no listener, unlike a drag release. If the options have
	 * both sizes at 0, minimizing starts no animation but still restores the rounded background.
	 */
	public void extendMinimize() {

		// if it is not totally open, extend it, otherwise minimize it
		if (!_isTotallyOpen) {
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Translation 0 puts the panel at its layout position, covering the host. The
				// plain color replaces the rounded drawable while it is open.
				_v.animate().translationY(0).setDuration(200);
				_v.setBackgroundColor(_openBackgroundColor);
				_openCloseButton.setRotation(180);
			} else {
				_v.animate().translationX(0).setDuration(200);
				_v.setBackgroundColor(_openBackgroundColor);
				_openCloseButton.setRotation(90);
			}
			_isTotallyOpen = true;
		} else {
			_isTotallyOpen = false;

			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

				if (_modalViewShowOptions != null) {
					if (_modalViewShowOptions
							.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
						// With _height 1920 and 30 percent: 1920 / 100 = 19 in integer division,
						// and 19 * 70 = 1330 px down, so about 30 percent of the panel's height
						// stays visible. Integer math gives 1330, not 1344.
						_v.animate()
								.translationY(
										_height
												/ 100
												* (100 - _modalViewShowOptions
														.getViewSizePerc(DeviceOrientation.Portrait)));
					} else if (_modalViewShowOptions
							.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
						// The dp size is shown from the bottom edge. With _height 1920, _dpi 480
						// and a size of 200: 1920 - 200 * 480 / 160 = 1320 px.
						_v.animate()
								.translationY(
										(_height - _modalViewShowOptions
												.getViewSizeDp(DeviceOrientation.Portrait) * _dpi / 160));
					}

				} else {
					// Without options, the resting position is halfway down.
					_v.animate().translationY(_height / 2).setDuration(200);
				}

				// Back to the rounded drawable, with the arrow pointing up again.
				_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
				_openCloseButton.setRotation(0);
			} else {

				if (_modalViewShowOptions != null) {
					if (_modalViewShowOptions
							.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
						// The landscape version of the same rule works on the width and
						// translationX. For example, 1920 and 40 percent gives 19 * 60 = 1140.
						_v.animate()
								.translationX(
										_width
												/ 100
												* (100 - _modalViewShowOptions
														.getViewSizePerc(DeviceOrientation.Landscape)));
					} else if (_modalViewShowOptions
							.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
						_v.animate()
								.translationX(
										(_width - _modalViewShowOptions
												.getViewSizeDp(DeviceOrientation.Landscape) * _dpi / 160));
					}
				} else {
					// Without options, the resting position is halfway across.
					_v.animate().translationX(_width / 2).setDuration(200);
				}

				_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
				_openCloseButton.setRotation(270);
			}

		}
	}

	/**
	 * Empties the modal view from the added geometry.
	 */
	public void emptiesModalView() {
		// Clears whatever the listener placed in the current container. After changeViewLayout
		// that is the new, already empty container.
		if (_containerScrollLayoutChild != null)
			_containerScrollLayoutChild.removeAllViews();
	}

	/**
	 * Shows the modal view. You can pass an objact that will go back to the
	 * listener when the animation ends.
	 * 
	 * @param item
	 *            the object that should return at the end of the animation
	 */
	public void show(final Object item) {
		// if it is half screen or total open close that and wait the end of the
		// animation to reopen half screen
		if (!_isTotallyOpen && !_isHalfScreenUp) {

			// Without options, extensibility comes from _isExtensible. The button is added only
			// when it has no parent, because addView on a view that already has a parent throws.
			// Both orientation branches set the same params.
			if (!_isExtensible)
				_containerScrollLayoutChild.removeView(_openCloseButton);
			else {
				if (_openCloseButton.getParent() == null) {
					if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)

						_openCloseButton.setLayoutParams(_buttonLayout);
					else
						_openCloseButton.setLayoutParams(_buttonLayout);
					if (_containerScrollLayoutChild != null)
						_containerScrollLayoutChild.addView(_openCloseButton);
				}
				_openCloseButton.setVisibility(View.VISIBLE);
			}

			// The container becomes visible at once but unclickable, so taps during the slide do
			// not reach its content. The end listener makes it clickable again.
			if (_containerScrollLayoutChild != null) {
				_containerScrollLayoutChild.setVisibility(View.VISIBLE);
				_containerScrollLayoutChild.setClickable(false);
			}

			// calculate the new view animation
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Slides from just below the host (_height) to halfway in 300 ms. For example,
				// 1920 moves to 960. This overload ignores any stored options for the target.
				_modalViewAnimation = ObjectAnimator.ofFloat(_v,
						"translationY", _height, _height / 2);
				_modalViewAnimation.setDuration(300);
				_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
				_modalViewAnimation.setRepeatCount(0);
				_modalViewAnimation.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						_containerScrollLayoutChild
								.setVisibility(View.VISIBLE);
						_containerScrollLayoutChild.setClickable(true);
						// onShow fires only after the slide ends, with the container ready to be
						// filled.
						_modalViewListener.onShow(item,
								_containerScrollLayoutChild);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});

				_modalViewAnimation.start();
				// Marked open right after start rather than at the end, so a second show during
				// the slide takes the close-and-reopen branch.
				_isHalfScreenUp = true;
				_lastGeoElementClicked = item;

			} else {
				_modalViewAnimation = ObjectAnimator.ofFloat(_v,
						"translationX", _width, _width / 2);
				_modalViewAnimation.setDuration(300);
				_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
				_modalViewAnimation.setRepeatCount(0);
				_modalViewAnimation.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {

						_containerScrollLayoutChild
								.setVisibility(View.VISIBLE);

						_containerScrollLayoutChild.setClickable(true);
						_modalViewListener.onShow(item,
								_containerScrollLayoutChild);

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});

				_modalViewAnimation.start();
				_isHalfScreenUp = true;
				_lastGeoElementClicked = item;

			}

			// With a custom color set, the rounded drawable's shape layer is painted with _color
			// again, because inflation and setBackgroundResource bring back the resource color.
			if (_changeBackgroundColor) {
				// change the color of the background drawable rounded
				LayerDrawable background = (LayerDrawable) _v.getBackground();
				GradientDrawable shape = (GradientDrawable) background
						.findDrawableByLayerId(R.id.shape);
				shape.setColor(_color);
			}
		} else {
			// Already open: slide out from the current position over 500 ms, then slide back in
			// for the new item once that ends.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				_modalViewAnimation = ObjectAnimator.ofFloat(_v,
						"translationY", _v.getY(), _height);
				_modalViewAnimation.setDuration(500);
				_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
				_modalViewAnimation.setRepeatCount(0);
				_modalViewAnimation.start();

			} else {
				_modalViewAnimation = ObjectAnimator.ofFloat(_v,
						"translationX", _v.getX(), _width);
				_modalViewAnimation.setDuration(500);
				_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
				_modalViewAnimation.setRepeatCount(0);
				_modalViewAnimation.start();

			}

			_modalViewAnimation.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					// reset the scroll view
					_customScrollView.smoothScrollTo(0, 0);

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The listener hears onCloseBeforeOpening with the new item, after the slide
					// out and before the slide in.
					_modalViewListener.onCloseBeforeOpening(item);
					// The button is attached or detached again for the reopened panel, with the
					// same single-parent check as above.
					if (!_isExtensible)
						_containerScrollLayoutChild
								.removeView(_openCloseButton);
					else {
						if (_openCloseButton.getParent() == null) {
							if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
								_openCloseButton.setLayoutParams(_buttonLayout);
							else
								_openCloseButton.setLayoutParams(_buttonLayout);
							if (_containerScrollLayoutChild != null)
								_containerScrollLayoutChild
										.addView(_openCloseButton);
						}
						_openCloseButton.setVisibility(View.VISIBLE);
					}

					if (_containerScrollLayoutChild != null) {
						_containerScrollLayoutChild.setVisibility(View.VISIBLE);
						_containerScrollLayoutChild.setClickable(false);
					}

					// calculate the new view animation
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// Second slide-in, to the same half target. Unlike the first-open path,
						// onShow is called right after start, not when the slide ends.
						_modalViewAnimation = ObjectAnimator.ofFloat(_v,
								"translationY", _height, _height / 2);
						_modalViewAnimation.setDuration(300);
						_modalViewAnimation
								.setInterpolator(new DecelerateInterpolator());
						_modalViewAnimation.setRepeatCount(0);
						_modalViewAnimation.addListener(new AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								_containerScrollLayoutChild
										.setVisibility(View.VISIBLE);
								_containerScrollLayoutChild.setClickable(true);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});

						_modalViewAnimation.start();
						_isHalfScreenUp = true;
						_lastGeoElementClicked = item;
						_modalViewListener.onShow(item,
								_containerScrollLayoutChild);

					} else {
						_modalViewAnimation = ObjectAnimator.ofFloat(_v,
								"translationX", _width, _width / 2);
						_modalViewAnimation.setDuration(300);
						_modalViewAnimation
								.setInterpolator(new DecelerateInterpolator());
						_modalViewAnimation.setRepeatCount(0);
						_modalViewAnimation.addListener(new AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {

								_containerScrollLayoutChild
										.setVisibility(View.VISIBLE);
								_containerScrollLayoutChild.setClickable(true);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});

						_modalViewAnimation.start();
						_isHalfScreenUp = true;
						_lastGeoElementClicked = item;
						_modalViewListener.onShow(item,
								_containerScrollLayoutChild);
					}
					if (_changeBackgroundColor) {
						// change the color of the background drawable rounded
						LayerDrawable background = (LayerDrawable) _v
								.getBackground();
						GradientDrawable shape = (GradientDrawable) background
								.findDrawableByLayerId(R.id.shape);
						shape.setColor(_color);
					}

				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});

			// A fully open panel comes back half open, with its rounded background.
			_isTotallyOpen = false;
			// Restores the rounded drawable straight away, so the slide-out shows it instead of a
			// plain open color.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
			} else {
				_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
			}
		}

		// In landscape the scroll view is made half the screen wide, matching the default half
		// position. For example, 1920 gives 960. Scrollbars are drawn over the content.
		if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup.LayoutParams layoutParams = _customScrollView
					.getLayoutParams();
			layoutParams.width = _width / 2;
			_customScrollView.setLayoutParams(layoutParams);
			_customScrollView
					.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		}
	}

	/**
	 * Shows the modal view passing also some showing options
	 * (ModalViewShowOptions).
	 * 
	 * @param item
	 * @param options
	 */
	public void show(final Object item, ModalViewShowOptions options) {
		// Stored before anything else, so extendMinimize, drags and changeViewLayout use these
		// sizes from now on. options is read without a null check.
		_modalViewShowOptions = options;
		// if the modal view is already open, it closes it and reopens it with
		// the new options

		if (!_isTotallyOpen && !_isHalfScreenUp) {
			// Progress-bar visibility is set only on the first call of this overload. Each change
			// goes through View.post, so it runs later on the UI thread.
			if (_firstAlternativeShow) {
				if (options.isShowProgressBar()) {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (_v.findViewById(R.id.progress_bar_portrait) != null)
							_v.findViewById(R.id.progress_bar_portrait).post(
									new Runnable() {
										@Override
										public void run() {
											_v.findViewById(
													R.id.progress_bar_portrait)
													.setVisibility(
															View.VISIBLE);
										}

									});
					} else {
						if (_v.findViewById(R.id.progress_bar_landscape) != null)
							_v.findViewById(R.id.progress_bar_landscape).post(
									new Runnable() {
										@Override
										public void run() {
											_v.findViewById(
													R.id.progress_bar_landscape)
													.setVisibility(
															View.VISIBLE);
										}

									});
					}
				} else {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (_v.findViewById(R.id.progress_bar_portrait) != null)
							_v.findViewById(R.id.progress_bar_portrait).post(
									new Runnable() {
										@Override
										public void run() {
											_v.findViewById(
													R.id.progress_bar_portrait)
													.setVisibility(View.GONE);
										}

									});
					} else {
						if (_v.findViewById(R.id.progress_bar_landscape) != null)
							_v.findViewById(R.id.progress_bar_landscape).post(
									new Runnable() {
										@Override
										public void run() {
											_v.findViewById(
													R.id.progress_bar_landscape)
													.setVisibility(View.GONE);
										}

									});
					}
				}

				// Whatever was chosen above, the landscape bar, if the layout has one, is then set
				// from _hide alone. This post is queued after the earlier one and so runs after
				// it.
				if (_v.findViewById(R.id.progress_bar_landscape) != null) {
					if (!_hide)
						_v.findViewById(R.id.progress_bar_landscape).post(
								new Runnable() {
									@Override
									public void run() {
										_v.findViewById(
												R.id.progress_bar_landscape)
												.setVisibility(View.VISIBLE);
									}

								});
					else
						_v.findViewById(R.id.progress_bar_landscape).post(
								new Runnable() {
									@Override
									public void run() {
										_v.findViewById(
												R.id.progress_bar_landscape)
												.setVisibility(View.GONE);
									}

								});
				}
				_firstAlternativeShow = false;
			}
			// Extensibility comes from the options for the orientation last given to
			// changeViewLayout.
			if (!options.isMakeExtensible(_currentDeviceOrientation))
				_containerScrollLayoutChild.removeView(_openCloseButton);
			else {
				if (_openCloseButton.getParent() == null) {
					if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)

						_openCloseButton.setLayoutParams(_buttonLayout);
					else
						_openCloseButton.setLayoutParams(_buttonLayout);
					if (_containerScrollLayoutChild != null)
						_containerScrollLayoutChild.addView(_openCloseButton);
				}
				_openCloseButton.setVisibility(View.VISIBLE);
			}

			if (_containerScrollLayoutChild != null) {
				_containerScrollLayoutChild.setVisibility(View.VISIBLE);
				_containerScrollLayoutChild.setClickable(false);
			}

			// calculate the new view animation
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Percentage target. With _height 1920 and 25 percent: 19 * 75 = 1425 px down.
				if (options.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
					_modalViewAnimation = ObjectAnimator
							.ofFloat(_v, "translationY", _height,
									_height
											/ 100
											* (100 - options
													.getViewSizePerc(DeviceOrientation.Portrait)));
				}

				else if (options.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
					// Dp target, measured from the bottom edge. For example, 1920 - 200 * 480 /
					// 160 = 1320.
					_modalViewAnimation = ObjectAnimator
							.ofFloat(_v, "translationY", _height, (_height - options
									.getViewSizeDp(DeviceOrientation.Portrait) * _dpi / 160));
				} else {
					// With neither size set, the slide overshoots to a third of the height before
					// settling at half: 1920, then 640, then 960.
					_modalViewAnimation = ObjectAnimator.ofFloat(_v,
							"translationY", _height, _height / 3, _height / 2);
				}

				_modalViewAnimation.setDuration(300);
				_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
				_modalViewAnimation.setRepeatCount(0);
				_modalViewAnimation.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {

						_containerScrollLayoutChild
								.setVisibility(View.VISIBLE);

						_containerScrollLayoutChild.setClickable(true);
						// Here the open flag is set only when the slide ends, unlike show(item). A
						// second call during the slide therefore still finds the panel closed and
						// starts another slide-in.
						_isHalfScreenUp = true;
						_modalViewListener.onShow(item,
								_containerScrollLayoutChild);

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});

				_modalViewAnimation.start();

				_lastGeoElementClicked = item;

			} else {
				if (options.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
					_modalViewAnimation = ObjectAnimator
							.ofFloat(_v, "translationX", _width,
									_width
											/ 100
											* (100 - options
													.getViewSizePerc(DeviceOrientation.Landscape)));
				} else if (options.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
					_modalViewAnimation = ObjectAnimator
							.ofFloat(_v, "translationX", _width, (_width - options
									.getViewSizeDp(DeviceOrientation.Landscape) * _dpi / 160));
				} else {
					// The landscape default slides straight to half the width, with no overshoot.
					_modalViewAnimation = ObjectAnimator.ofFloat(_v,
							"translationX", _width, _width / 2);
				}

				_modalViewAnimation.setDuration(300);
				_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
				_modalViewAnimation.setRepeatCount(0);
				_modalViewAnimation.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {

						_containerScrollLayoutChild
								.setVisibility(View.VISIBLE);

						_containerScrollLayoutChild.setClickable(true);
						_isHalfScreenUp = true;
						_modalViewListener.onShow(item,
								_containerScrollLayoutChild);

					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});

				_modalViewAnimation.start();
			}

			if (_changeBackgroundColor) {
				// change the color of the background drawable rounded
				LayerDrawable background = (LayerDrawable) _v.getBackground();
				GradientDrawable shape = (GradientDrawable) background
						.findDrawableByLayerId(R.id.shape);
				shape.setColor(_color);
			}

			// Puts the container back as the scroll view's child and switches scrolling off, so
			// the new panel starts in drag mode.
			resetScrollView();

		} else {
			// Already open: slide out over 500 ms, and when that ends rebuild the panel and slide
			// it in with these options.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				_modalViewAnimation = ObjectAnimator.ofFloat(_v,
						"translationY", _v.getY(), _height);
				_modalViewAnimation.setDuration(500);
				_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
				_modalViewAnimation.setRepeatCount(0);
				_modalViewAnimation.start();

			} else {
				_modalViewAnimation = ObjectAnimator.ofFloat(_v,
						"translationX", _v.getX(), _width);
				_modalViewAnimation.setDuration(500);
				_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
				_modalViewAnimation.setRepeatCount(0);
				_modalViewAnimation.start();

			}

			_modalViewAnimation.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					// reset the scroll view
					_customScrollView.smoothScrollTo(0, 0);
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
					} else {
						_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);

					}

					// changeViewLayout swaps in a freshly inflated panel, scroll view and
					// container. The slide-in and onShow below act on these new views, and the
					// listener gets an empty container.
					changeViewLayout(_currentDeviceOrientation);

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The listener hears about the new item between the slide-out and the
					// slide-in, before any progress-bar or button work.
					_modalViewListener.onCloseBeforeOpening(item);

					if (_firstAlternativeShow) {
						if (options.isShowProgressBar()) {
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
								if (_v.findViewById(R.id.progress_bar_portrait) != null)
									_v.findViewById(R.id.progress_bar_portrait)
											.post(new Runnable() {
												@Override
												public void run() {
													_v.findViewById(
															R.id.progress_bar_portrait)
															.setVisibility(
																	View.VISIBLE);
												}

											});
							} else {
								if (_v.findViewById(R.id.progress_bar_landscape) != null)
									_v.findViewById(R.id.progress_bar_landscape)
											.post(new Runnable() {
												@Override
												public void run() {
													_v.findViewById(
															R.id.progress_bar_landscape)
															.setVisibility(
																	View.VISIBLE);
												}

											});
							}
						} else {
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
								if (_v.findViewById(R.id.progress_bar_portrait) != null)
									_v.findViewById(R.id.progress_bar_portrait)
											.post(new Runnable() {
												@Override
												public void run() {
													_v.findViewById(
															R.id.progress_bar_portrait)
															.setVisibility(
																	View.GONE);
												}

											});
							} else {
								if (_v.findViewById(R.id.progress_bar_landscape) != null)
									_v.findViewById(R.id.progress_bar_landscape)
											.post(new Runnable() {
												@Override
												public void run() {
													_v.findViewById(
															R.id.progress_bar_landscape)
															.setVisibility(
																	View.GONE);
												}

											});
							}
						}

						if (_v.findViewById(R.id.progress_bar_landscape) != null) {
							if (!_hide)
								_v.findViewById(R.id.progress_bar_landscape)
										.post(new Runnable() {
											@Override
											public void run() {
												_v.findViewById(
														R.id.progress_bar_landscape)
														.setVisibility(
																View.VISIBLE);
											}

										});
							else
								_v.findViewById(R.id.progress_bar_landscape)
										.post(new Runnable() {
											@Override
											public void run() {
												_v.findViewById(
														R.id.progress_bar_landscape)
														.setVisibility(
																View.GONE);
											}

										});
						}
						_firstAlternativeShow = false;
					}

					// The button is attached to or detached from the new container according to
					// the options.
					if (!options.isMakeExtensible(_currentDeviceOrientation))
						_containerScrollLayoutChild
								.removeView(_openCloseButton);
					else {
						if (_openCloseButton.getParent() == null) {
							if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
								_openCloseButton.setLayoutParams(_buttonLayout);
							else
								_openCloseButton.setLayoutParams(_buttonLayout);
							if (_containerScrollLayoutChild != null)
								_containerScrollLayoutChild
										.addView(_openCloseButton);
						}
						_openCloseButton.setVisibility(View.VISIBLE);
					}

					if (_containerScrollLayoutChild != null) {
						_containerScrollLayoutChild.setVisibility(View.VISIBLE);
						_containerScrollLayoutChild.setClickable(false);
					}

					// calculate the new view animation
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// Same targets as the first-open path. The dp case reads
						// _modalViewShowOptions, which holds these options because of the
						// assignment at the top.
						if (options.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
							_modalViewAnimation = ObjectAnimator.ofFloat(_v,
									"translationY", _height, _height / 100
											* (100 - options
													.getViewSizePerc(DeviceOrientation.Portrait)));
						} else if (options
								.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
							_modalViewAnimation = ObjectAnimator.ofFloat(_v,
									"translationY", _height, (_height - _modalViewShowOptions
											.getViewSizeDp(DeviceOrientation.Portrait) * _dpi / 160));
						} else {
							_modalViewAnimation = ObjectAnimator.ofFloat(_v,
									"translationY", _height, _height / 3,
									_height / 2);
						}

						_modalViewAnimation.setDuration(300);
						_modalViewAnimation
								.setInterpolator(new DecelerateInterpolator());
						_modalViewAnimation.setRepeatCount(0);
						_modalViewAnimation.addListener(new AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								_containerScrollLayoutChild
										.setVisibility(View.VISIBLE);
								_containerScrollLayoutChild.setClickable(true);
								// Marked open only when this slide ends, as in the first-open path
								// of this overload.
								_isHalfScreenUp = true;
								_modalViewListener.onShow(item,
										_containerScrollLayoutChild);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});

						_modalViewAnimation.start();

						_lastGeoElementClicked = item;
					} else {
						if (options.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
							_modalViewAnimation = ObjectAnimator
									.ofFloat(_v, "translationX", _width, _width
											/ 100
											* (100 - options
													.getViewSizePerc(DeviceOrientation.Landscape)));
						} else if (options
								.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
							_modalViewAnimation = ObjectAnimator
									.ofFloat(_v, "translationX", _width, (_width - _modalViewShowOptions
											.getViewSizeDp(DeviceOrientation.Landscape) * _dpi / 160));
						} else {
							_modalViewAnimation = ObjectAnimator.ofFloat(_v,
									"translationX", _width, _width / 2);
						}

						_modalViewAnimation.setDuration(300);
						_modalViewAnimation
								.setInterpolator(new DecelerateInterpolator());
						_modalViewAnimation.setRepeatCount(0);
						_modalViewAnimation.addListener(new AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {

								_containerScrollLayoutChild
										.setVisibility(View.VISIBLE);
								_containerScrollLayoutChild.setClickable(true);
								_isHalfScreenUp = true;
								_modalViewListener.onShow(item,
										_containerScrollLayoutChild);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});

						_modalViewAnimation.start();
					}

					if (_changeBackgroundColor) {
						// change the color of the background drawable rounded
						LayerDrawable background = (LayerDrawable) _v
								.getBackground();
						GradientDrawable shape = (GradientDrawable) background
								.findDrawableByLayerId(R.id.shape);
						shape.setColor(_color);
					}

					// Re-parents the new container and resets drag mode after the new slide has
					// been set up.
					resetScrollView();

				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

			});

			// Cleared at once, while the slide-out is still running, and the rounded drawable is
			// restored.
			_isTotallyOpen = false;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
			} else {
				_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
			}
		}

		// Landscape with a non-extensible panel: the content is sized to the percentage. The
		// container's params object is changed in place, and the scroll view gets (100 - percent)
		// percent of the width. For example, 1920 and 40 percent gives 760 and 1140; with percent
		// 0 the scroll view gets 19 * 100 = 1900.
		if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!options.isMakeExtensible(DeviceOrientation.Landscape)) {
				ViewGroup.LayoutParams layoutParams = _containerScrollLayoutChild
						.getLayoutParams();
				if (options.getViewSizePerc(DeviceOrientation.Landscape) != 0)
					layoutParams.width = _width
							/ 100
							* _modalViewShowOptions
									.getViewSizePerc(DeviceOrientation.Landscape);

				ViewGroup.LayoutParams layoutParam = _customScrollView
						.getLayoutParams();
				layoutParam.width = _width
						/ 100
						* (100 - options
								.getViewSizePerc(DeviceOrientation.Landscape));
				_customScrollView.setLayoutParams(layoutParam);

			}
		}

		// Applies the configured opacity to the shape layer for the current orientation. At this
		// point _modalViewShowOptions is the options argument.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			changeAlphaBackground(_modalViewShowOptions
					.getOpacity(DeviceOrientation.Portrait));
		else
			changeAlphaBackground(_modalViewShowOptions
					.getOpacity(DeviceOrientation.Landscape));
	}

	public void hideProgressBar() {
		// Stays true, so later progress-bar setups keep the bar hidden.
		_hide = true;
		// The Handler belongs to the calling thread's looper, so the change runs on a later pass
		// of that queue. The portrait bar is checked first, and the landscape bar only if the
		// layout has no portrait bar.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (_v.findViewById(R.id.progress_bar_portrait) != null)
					_v.findViewById(R.id.progress_bar_portrait).setVisibility(
							View.GONE);
				else {
					if (_v.findViewById(R.id.progress_bar_landscape) != null)
						_v.findViewById(R.id.progress_bar_landscape)
								.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Changes the background color of the modal view.
	 * 
	 * @param color
	 *            the new background color
	 */
	public void changeBackgroundColor(int color) {
		// Once this flag is set, every path that resets _v's background reapplies _color, because
		// setBackgroundResource brings back the resource's own color. A fully open panel has a
		// plain color through setBackgroundColor instead of the layer-list background, and takes
		// the new color as it is.
		_changeBackgroundColor = true;
		// change alpha channel to c8
		LayerDrawable background = _v.getBackground() instanceof LayerDrawable ? (LayerDrawable) _v.getBackground() : null;
		// Keeps the 24 RGB bits as six hex digits, then puts c8 after the #, which gives #AARRGGBB
		// with alpha 0xC8, that is 200 of 255. For example, 0xFF3366CC becomes #3366CC and then
		// #c83366CC.
		String colorHexString = String.format("#%06X", (0xFFFFFF & color));
		StringBuffer strBuff = new StringBuffer(colorHexString);
		strBuff.insert(1, "c8");
		colorHexString = strBuff.toString();
		GradientDrawable shape = background == null ? null : (GradientDrawable) background
				.findDrawableByLayerId(R.id.shape);
		_color = Color.parseColor(colorHexString);
		if (shape != null) shape.setColor(_color); else _v.setBackgroundColor(color);
		// The fully open state uses the input color unchanged, alpha included.
		_openBackgroundColor = color;
	}

	/**
	 * Changes the alpha of the background.
	 * 
	 * @param alpha
	 */
	private void changeAlphaBackground(int alpha) {
		// Only a layer-list background is touched, so a plain open color keeps its alpha. The
		// value goes to Drawable.setAlpha, which takes 0 to 255.
		if (_v.getBackground() instanceof LayerDrawable) {
			LayerDrawable background = (LayerDrawable) _v.getBackground();
			GradientDrawable shape = (GradientDrawable) background
					.findDrawableByLayerId(R.id.shape);
			shape.setAlpha(alpha);
		}
	}

	/**
	 * Change the color of the close button to white.
	 */
	public void setWhiteIcon() {
		// The button is never re-inflated, so the chosen icon lasts through orientation changes.
		_openCloseButton.setImageResource(R.drawable.detail_arrow_white);
	}

	/**
	 * Change the color of the close button to black.
	 */
	public void setBlackIcon() {
		_openCloseButton.setImageResource(R.drawable.detail_arrow_black);
	}

	/**
	 * Reset the scroll view
	 */
	private void resetScrollView() {
		// Empties the scroll view and makes the current container its only child. Any other child
		// is dropped, scrolling is switched off, and gestures return to dragging the panel.
		_customScrollView.removeAllViews();
		// readds container layout child
		if (_customScrollView != null)
			_customScrollView.addView(_containerScrollLayoutChild);
		_customScrollView.setScrollingEnabled(false);

		_moveModalView = true;
	}

	/**
	 * Hides the modal view.
	 */
	public void hide() {

		// hides the modal view
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			// Slides from the current position to just below the host (or past its right edge)
			// over 500 ms.
			_modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationY",
					_v.getY(), _height);

			_modalViewAnimation.setDuration(500);
			_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
			_modalViewAnimation.setRepeatCount(0);
			_modalViewAnimation.start();

		} else {

			_modalViewAnimation = ObjectAnimator.ofFloat(_v, "translationX",
					_v.getX(), _width);

			_modalViewAnimation.setDuration(500);
			_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
			_modalViewAnimation.setRepeatCount(0);
			_modalViewAnimation.start();

		}

		_modalViewAnimation.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// onClose comes only after the slide. Both flags then clear, and changeViewLayout
				// rebuilds the panel off screen for the last known orientation, because it is no
				// longer half open. This leaves an empty container for the next show.
				_modalViewListener.onClose();
				_isHalfScreenUp = false;
				_isTotallyOpen = false;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
				} else {
					_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
				}

				changeViewLayout(_currentDeviceOrientation);

			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

	}

	/**
	 * Returns true if is visible.
	 * 
	 * @return true, if is visible
	 */
	public boolean isVisible() {
		// _isHalfScreenUp stays true while fully open too, so this reports any open state.
		// show(item) sets it as the slide starts, and show(item, options) sets it when the slide
		// ends.
		return _isHalfScreenUp;
	}

	/**
	 * Checks if is moving.
	 * 
	 * @return true, if is moving
	 */
	public boolean isMoving() {
		if (_modalViewAnimation != null)
			return _modalViewAnimation.isRunning();
		else
			return false;
	}

	/**
	 * Needs to be called by the listener.
	 * 
	 * @param event
	 *            the event
	 * @return true, if successful
	 */
	public boolean onModalViewTouch(MotionEvent event) {
		// Handles a press, a drag and a release forwarded by the listener, and returns true for
		// every event. A press records anchors. A move drags the panel through its host margins
		// within limits set by the options. A release snaps the panel by animation to hidden,
		// partly open or fully open, according to the drag direction.
		RelativeLayout view = _v;

		// Raw screen coordinates drive the margin while dragging. The view-relative values in _x1
		// and _y1 only decide the direction of a release.
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) view
					.getLayoutParams();

			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// For example, a press at raw y 1000 with topMargin 0 gives _topSide 1000, and a
				// move to raw y 1200 then sets topMargin 200.
				_topSide = Y - parameters.topMargin;

				_y1 = event.getY();
			} else {
				_leftSide = X - parameters.leftMargin;

				_x1 = event.getX();
			}

			break;
		case MotionEvent.ACTION_UP:
			// The next gesture starts a new drag-or-scroll decision.
			_firstMovement = true;
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view
					.getLayoutParams();

			// The drag margins are zeroed on the params object. The release animation then places
			// the panel by translation.
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = 0;

			// switch the height of the modal view depending on the direction of
			// the
			// movement
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// stop if the two points are too near
				_y2 = event.getY();
				// A vertical change of 0.1 px or less counts as a tap and starts no animation.
				if ((Math.abs(_y2 - _y1) > .1)) {
					_modalViewAnimation = null;
					// move down
					if (_y2 > _y1) {
						// check if exists show option
						if (_modalViewShowOptions != null) {
							// check if view size bas been set for portrait or
							// landscape
							if (_modalViewShowOptions
									.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
								// check if it was totally open
								if (_isTotallyOpen) {
									// Dragged down from fully open: return to the partial
									// position. If the options lock orientation while extended,
									// the listener is told the panel is no longer extended. A
									// partly open panel that is not closable stays where it is.
									_modalViewAnimation = ObjectAnimator
											.ofFloat(
													_v, "translationY",
													view.getY(),
													_height
															/ 100
															* (100 - _modalViewShowOptions
																	.getViewSizePerc(DeviceOrientation.Portrait)));
									_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
									// if orientation should be locked when
									// extended change
									if (_modalViewShowOptions
											.isOrientationLockedWhenExtended(DeviceOrientation.Portrait))
										_modalViewListener
												.extentionChanged(false);

									_openCloseButton.setRotation(0);
									_isHalfScreenUp = true;
									_isTotallyOpen = false;
								} else if (!_modalViewShowOptions
										.isClosable()) {
								} else {
									// or it was not totally open
									_modalViewAnimation = ObjectAnimator
											.ofFloat(_v, "translationY", view.getY(),
													_height);
									_openCloseButton.setRotation(0);
									_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
									// if orientation should be locked when
									// extended change

									if (_modalViewShowOptions
											.isOrientationLockedWhenExtended(DeviceOrientation.Portrait))
										_modalViewListener
												.extentionChanged(false);
									_isHalfScreenUp = false;
									_isTotallyOpen = false;
									// A closable panel dragged down reports onClose as the
									// slide-out starts, not at its end as in hide, and
									// changeViewLayout is not called.
									_modalViewListener.onClose();
								}
							} else if (_modalViewShowOptions
									.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
								// The dp case follows the same three outcomes, using _height - dp
								// * _dpi / 160 as the partial position.
								if (_isTotallyOpen) {
									_modalViewAnimation = ObjectAnimator
											.ofFloat(
													_v,
													"translationY",
													view.getY(),
													(_height - _modalViewShowOptions
																	.getViewSizeDp(DeviceOrientation.Portrait) * _dpi / 160));
									_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
									// if orientation should be locked when
									// extended change
									if (_modalViewShowOptions
											.isOrientationLockedWhenExtended(DeviceOrientation.Portrait))
										_modalViewListener
												.extentionChanged(false);
									_openCloseButton.setRotation(0);
									_isHalfScreenUp = true;
									_isTotallyOpen = false;
								} else if (!_modalViewShowOptions
										.isClosable()) {
								} else {
									_modalViewAnimation = ObjectAnimator
											.ofFloat(_v, "translationY", view.getY(),
													_height);
									_openCloseButton.setRotation(0);
									_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
									// if orientation should be locked when
									// extended change
									if (_modalViewShowOptions
											.isOrientationLockedWhenExtended(DeviceOrientation.Portrait))
										_modalViewListener
												.extentionChanged(false);
									_isHalfScreenUp = false;
									_isTotallyOpen = false;
									_modalViewListener.onClose();
								}
							}

						} else {
							// checks if it was totally open
							if (_isTotallyOpen) {
								// Without options, a downward drag only brings a fully open panel
								// back to half. A partly open panel stays put.
								_modalViewAnimation = ObjectAnimator
										.ofFloat(_v, "translationY", view.getY(),
												_height / 2);
								_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
								_openCloseButton.setRotation(0);
								_isHalfScreenUp = true;
								_isTotallyOpen = false;
							}
						}
					}
					// move up
					else if (_y1 > _y2) {
						// check if exists show option
						if (_modalViewShowOptions != null) {
							// check if view size bas been set for portrait or
							// landscape
							if (_modalViewShowOptions
									.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
								// check if it is extensible
								if (_modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Portrait)) {
									// check if is totally open
									if (!_isTotallyOpen) {
										// Upward on an extensible panel: open fully to translation
										// 0 with the plain background, and report extension if
										// orientation is locked. Nothing starts if it is already
										// fully open.
										_modalViewAnimation = ObjectAnimator
												.ofFloat(_v, "translationY",
														view.getY(), 0);
										_openCloseButton.setRotation(180);
										_v.setBackgroundColor(_openBackgroundColor);
										// if orientation should be locked when
										// extended change
										if (_modalViewShowOptions
												.isOrientationLockedWhenExtended(DeviceOrientation.Portrait))
											_modalViewListener
													.extentionChanged(true);
										_isHalfScreenUp = true;
										_isTotallyOpen = true;
									}
								} else {
									if (!_isTotallyOpen) {
										// Not extensible: snap back to the partial position, so an
										// upward drag never goes beyond it.
										_modalViewAnimation = ObjectAnimator
												.ofFloat(
														_v,
														"translationY",
														view.getY(),
														_height
																/ 100
																* (100 - _modalViewShowOptions
																		.getViewSizePerc(DeviceOrientation.Portrait)));
										_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
										// if orientation should be locked when
										// extended change
										if (_modalViewShowOptions
												.isOrientationLockedWhenExtended(DeviceOrientation.Portrait))
											_modalViewListener
													.extentionChanged(false);
										_openCloseButton.setRotation(0);
										_isHalfScreenUp = true;
										_isTotallyOpen = false;
									}
								}
							} else if (_modalViewShowOptions
									.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
								// check if it is extensible
								if (_modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Portrait)) {
									// In the dp case the full-open animation is built even when
									// the panel is already fully open.
									_modalViewAnimation = ObjectAnimator
											.ofFloat(_v, "translationY", view.getY(),
													0);
									_openCloseButton.setRotation(180);
									_v.setBackgroundColor(_openBackgroundColor);
									// if orientation should be locked when
									// extended change
									if (_modalViewShowOptions
											.isOrientationLockedWhenExtended(DeviceOrientation.Portrait))
										_modalViewListener
												.extentionChanged(true);
									_isHalfScreenUp = true;
									_isTotallyOpen = true;
								} else {
									_modalViewAnimation = ObjectAnimator
											.ofFloat(_v, "translationY", view.getY(),
													(_height - _modalViewShowOptions
															.getViewSizeDp(DeviceOrientation.Portrait) * _dpi / 160));
									_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
									// if orientation should be locked when
									// extended change
									if (_modalViewShowOptions
											.isOrientationLockedWhenExtended(DeviceOrientation.Portrait))
										_modalViewListener
												.extentionChanged(false);
									_openCloseButton.setRotation(0);
									_isHalfScreenUp = true;
									_isTotallyOpen = false;
								}
							}

						} else {
							if (_isExtensible) {
								// Without options, an upward drag opens fully only if
								// _isExtensible is set, and otherwise returns to half.
								_modalViewAnimation = ObjectAnimator
										.ofFloat(_v, "translationY", view.getY(), 0);
								_openCloseButton.setRotation(180);
								_v.setBackgroundColor(_openBackgroundColor);
								_isHalfScreenUp = true;
								_isTotallyOpen = true;
							} else {
								_modalViewAnimation = ObjectAnimator
										.ofFloat(_v, "translationY", view.getY(),
												_height / 2);
								_v.setBackgroundResource(R.drawable.custom_dialog_background_portrait);
								_openCloseButton.setRotation(0);
								_isHalfScreenUp = true;
								_isTotallyOpen = false;
							}

						}
					}

					// Every release animation runs 500 ms. A null animator means the gesture chose
					// no move.
					if (_modalViewAnimation != null) {
						_modalViewAnimation.setDuration(500);
						_modalViewAnimation.setInterpolator(new DecelerateInterpolator());
						_modalViewAnimation.start();
					}

				}
			} else {
				_x2 = event.getX();

				// Landscape uses 0.1 px or more as its threshold and mirrors portrait with x and
				// the width. Dragging right minimizes or closes, and dragging left opens.
				if ((Math.abs(_x2 - _x1) >= .1)) {
					_modalViewAnimation = null;
					// move right
					if (_x2 > _x1) {
						// check if exists show option
						if (_modalViewShowOptions != null) {
							// check if view size bas been set for portrait or
							// landscape
							if (_modalViewShowOptions
									.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
								// check if it was totally open
								if (_isTotallyOpen) {
									// Dragged right from fully open: back to the percentage
									// position. For example, 1920 and 40 percent gives 1140.
									_modalViewAnimation = ObjectAnimator
											.ofFloat(
													_v, "translationX",
													view.getX(),
													_width
															/ 100
															* (100 - _modalViewShowOptions
																	.getViewSizePerc(DeviceOrientation.Landscape)));
									_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
									_openCloseButton.setRotation(270);
									// if orientation should be locked when
									// extended change

									if (_modalViewShowOptions
											.isOrientationLockedWhenExtended(DeviceOrientation.Landscape))
										_modalViewListener
												.extentionChanged(false);
									_isHalfScreenUp = true;
									_isTotallyOpen = false;
								} else {
									if (!_modalViewShowOptions
											.isClosable()) {
									} else {
										_modalViewAnimation = ObjectAnimator
												.ofFloat(_v, "translationX",
														view.getX(), _width);

										_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);

										// if orientation should be locked when
										// extended change

										if (_modalViewShowOptions
												.isOrientationLockedWhenExtended(DeviceOrientation.Landscape))
											_modalViewListener
													.extentionChanged(false);
										_openCloseButton.setRotation(270);
										_isHalfScreenUp = false;
										_isTotallyOpen = false;
										// As in portrait, onClose fires as the slide-out starts.
										_modalViewListener.onClose();

									}
								}
							} else if (_modalViewShowOptions
									.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
								if (_isTotallyOpen) {
									_modalViewAnimation = ObjectAnimator
											.ofFloat(
													_v,
													"translationX",
													view.getX(),
													(_width - _modalViewShowOptions
																	.getViewSizeDp(DeviceOrientation.Landscape) * _dpi / 160));
									_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);

									// if orientation should be locked when
									// extended change
									if (_modalViewShowOptions
											.isOrientationLockedWhenExtended(DeviceOrientation.Landscape))
										_modalViewListener
												.extentionChanged(false);
									_openCloseButton.setRotation(270);
									_isHalfScreenUp = true;
									_isTotallyOpen = false;
								} else {
									if (!_modalViewShowOptions
											.isClosable()) {
									} else {
										_modalViewAnimation = ObjectAnimator
												.ofFloat(_v, "translationX",
														view.getX(), _width);
										_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
										// if orientation should be locked when
										// extended change
										if (_modalViewShowOptions
												.isOrientationLockedWhenExtended(DeviceOrientation.Landscape))
											_modalViewListener
													.extentionChanged(false);
										_openCloseButton.setRotation(270);
										_isHalfScreenUp = false;
										_isTotallyOpen = false;
										_modalViewListener.onClose();
									}
								}
							}

						} else {
							// checks if it was totally open
							if (_isTotallyOpen) {
								_modalViewAnimation = ObjectAnimator
										.ofFloat(_v, "translationX", view.getX(),
												_width / 2);
								_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
								_openCloseButton.setRotation(270);
								_isHalfScreenUp = true;
								_isTotallyOpen = false;
							}
						}
					}
					// move left
					else if (_x1 > _x2) {
						// check if exists show option
						if (_modalViewShowOptions != null) {
							// check if view size bas been set for portrait or
							// landscape
							if (_modalViewShowOptions
									.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
								// check if it is extensible
								if (_modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Landscape)) {
									// check if is totally open
									if (!_isTotallyOpen) {
										_modalViewAnimation = ObjectAnimator
												.ofFloat(_v, "translationX",
														view.getX(), 0);
										// Opening fully drops the rounded drawable for the plain
										// color, and the arrow turns to 90.
										_v.setBackgroundColor(_openBackgroundColor);
										// if orientation should be locked when
										// extended change
										if (_modalViewShowOptions
												.isOrientationLockedWhenExtended(DeviceOrientation.Landscape))
											_modalViewListener
													.extentionChanged(true);
										_openCloseButton.setRotation(90);
										_isHalfScreenUp = true;
										_isTotallyOpen = true;
									}

								} else {
									if (!_isTotallyOpen) {
										_modalViewAnimation = ObjectAnimator
												.ofFloat(
														_v,
														"translationX",
														view.getX(),
														_width
																/ 100
																* (100 - _modalViewShowOptions
																		.getViewSizePerc(DeviceOrientation.Landscape)));
										_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
										// if orientation should be locked when
										// extended change
										if (_modalViewShowOptions
												.isOrientationLockedWhenExtended(DeviceOrientation.Landscape))
											_modalViewListener
													.extentionChanged(false);
										_openCloseButton.setRotation(270);
										_isHalfScreenUp = true;
										_isTotallyOpen = false;
									}

								}

							} else if (_modalViewShowOptions
									.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
								// check if it is extensible
								if (_modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Landscape)) {
									if (!_isTotallyOpen) {
										_modalViewAnimation = ObjectAnimator
												.ofFloat(_v, "translationX",
														view.getX(), 0);
										_v.setBackgroundColor(_openBackgroundColor);
										// if orientation should be locked when
										// extended change
										if (_modalViewShowOptions
												.isOrientationLockedWhenExtended(DeviceOrientation.Landscape))
											_modalViewListener
													.extentionChanged(true);
										_openCloseButton.setRotation(90);
										_isHalfScreenUp = true;
										_isTotallyOpen = true;
									}

								} else {
									if (!_isTotallyOpen) {
										_modalViewAnimation = ObjectAnimator
												.ofFloat(
														_v,
														"translationX",
														view.getX(),
														(_width - _modalViewShowOptions
																.getViewSizeDp(DeviceOrientation.Landscape) * _dpi / 160));
										_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
										// if orientation should be locked when
										// extended change
										if (_modalViewShowOptions
												.isOrientationLockedWhenExtended(DeviceOrientation.Landscape))
											_modalViewListener
													.extentionChanged(false);
										_openCloseButton.setRotation(270);
										_isHalfScreenUp = true;
										_isTotallyOpen = false;
									}

								}

							}

						} else {
							if (_isExtensible) {
								_modalViewAnimation = ObjectAnimator
										.ofFloat(_v, "translationX", view.getX(), 0);
								// Without options, _isExtensible alone decides between full open
								// and half.
								_v.setBackgroundColor(_openBackgroundColor);
								_openCloseButton.setRotation(90);
								_isHalfScreenUp = true;
								_isTotallyOpen = true;
							} else {
								_modalViewAnimation = ObjectAnimator
										.ofFloat(_v, "translationX", view.getX(),
												_width / 2);
								_v.setBackgroundResource(R.drawable.custom_dialog_background_landscape);
								_openCloseButton.setRotation(270);
								_isHalfScreenUp = true;
								_isTotallyOpen = false;
							}

						}
					}

					if (_modalViewAnimation != null) {
						_modalViewAnimation.setDuration(500);
						_modalViewAnimation
								.setInterpolator(new DecelerateInterpolator());
						_modalViewAnimation.start();
					}
				}
			}

			_v.setX(_v.getX());
			_v.setY(_v.getY());

			// A new gesture starts with no bottom-of-content mark.
			_bottomReached = false;

			// If this gesture dragged the panel, content scrolling is turned back on. The checks
			// after the switch turn it off again while the panel is partly open.
			if (_moveModalView) {
				_customScrollView.setScrollingEnabled(true);
			}

			break;

		case MotionEvent.ACTION_MOVE:
			// When fully open, the first move of each gesture decides between moving the panel and
			// scrolling the content. In portrait the panel moves only if the finger went below the
			// press point; in landscape only if it went right of it.
			if (_isTotallyOpen) {
				if (_firstMovement) {
					if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						// For example, a press at y 300 followed by a first move at 320 drags the
						// panel, while a first move at 280 scrolls the content.
						_moveModalView = event.getY() > _y1;

					} else {
						_moveModalView = event.getX() > _x1;
					}

				}
			} else {
				// Partly open in landscape with non-extensible options: the content scrolls
				// instead, and _moveModalView keeps its value. The touch listener set here runs on
				// the next touch only; it replaces itself with the scroll view's own listener and
				// returns false so the event passes on.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					if (_modalViewShowOptions != null
							&& !_modalViewShowOptions
									.isMakeExtensible(DeviceOrientation.Landscape)) {
						_customScrollView.setScrollingEnabled(true);
						_customScrollView.setOnTouchListener(new OnTouchListener() {

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								v.setOnTouchListener(_customScrollView.mOnTouchListener);

								return false;
							}
						});
					} else {
						_moveModalView = true;
					}
				else
					_moveModalView = true;

			}
			// Later moves in the same gesture keep the decision made above.
			_firstMovement = false;
			if (_moveModalView) {
				// While dragging the panel, the content must not scroll under the finger.
				_customScrollView.setScrollingEnabled(false);
				FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) view
						.getLayoutParams();

				// if les top side then 0 so the modal view just move down

				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

					// Top-margin rules by option. Closable and extensible moves freely. Closable
					// only stays at or below its start (margin 0 or more). Extensible only moves
					// up while partly open and, once fully open, moves down no further than the
					// partial position. Neither keeps margin 0. Without options the margin also
					// stays 0, so the panel moves only on release.
					if (_modalViewShowOptions != null) {
						if (_modalViewShowOptions.isClosable()
								&& _modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Portrait))
							layoutParam.topMargin = Y - _topSide;
						// it is closable and not extensible
						else if (_modalViewShowOptions.isClosable()
								&& !_modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Portrait)) {
							if (Y - _topSide > 0)
								layoutParam.topMargin = Y - _topSide;
							else {
								layoutParam.topMargin = 0;
							}
						}
						// NOT CLOSABLE
						// not closable and extensible
						else if (!_modalViewShowOptions.isClosable()
								&& _modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Portrait)) {
							// not totally open
							if (!_isTotallyOpen) {
								if (Y - _topSide < 0) {
									layoutParam.topMargin = Y - _topSide;
								} else {
									layoutParam.topMargin = 0;
								}
							} else {
								// if try to close
								if (Y - _topSide < 0) {
									layoutParam.topMargin = 0;
								}
								// totally open
								else {
									if (_modalViewShowOptions
											.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
										// With _height 1920 and 40 percent the limit is 19 * 60 =
										// 1140, so a drag of 1500 is held at 1140, while a drag of
										// 800 is applied as is.
										if ((Y - _topSide) > _height
												/ 100
												* (100 - _modalViewShowOptions
														.getViewSizePerc(DeviceOrientation.Portrait))) {
											layoutParam.topMargin = _height
													/ 100
													* (100 - _modalViewShowOptions
															.getViewSizePerc(DeviceOrientation.Portrait));
										} else {
											layoutParam.topMargin = Y
													- _topSide;
										}
									} else if (_modalViewShowOptions
											.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
										// The dp limit is the dp resting position. For example,
										// 1920 - 200 * 480 / 160 = 1320.
										if ((Y - _topSide) > (_height - _modalViewShowOptions
												.getViewSizeDp(DeviceOrientation.Portrait) * _dpi / 160))
											layoutParam.topMargin = (_height - _modalViewShowOptions
													.getViewSizeDp(DeviceOrientation.Portrait) * _dpi / 160);
										else {
											layoutParam.topMargin = Y
													- _topSide;
										}
									}

								}
							}
						}
						// not closable and not extensible
						else if (!_modalViewShowOptions.isClosable()
								&& !_modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Portrait)) {
							layoutParam.topMargin = 0;
						}

					} else {
						layoutParam.topMargin = 0;

					}

				} else {

					// Left-margin rules mirror the portrait ones, with X, _leftSide and the width.
					if (_modalViewShowOptions != null) {
						if (_modalViewShowOptions.isClosable()
								&& _modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Landscape))
							layoutParam.leftMargin = X - _leftSide;
						// it is closable and not extensible
						else if (_modalViewShowOptions.isClosable()
								&& !_modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Landscape)) {
							if (X - _leftSide > 0)
								layoutParam.leftMargin = X - _leftSide;
							else {
								layoutParam.leftMargin = 0;
							}
						}
						// NOT CLOSABLE
						// not closable and extensible
						else if (!_modalViewShowOptions.isClosable()
								&& _modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Landscape)) {
							// not totally open
							if (!_isTotallyOpen) {
								if (X - _leftSide < 0) {
									layoutParam.leftMargin = X - _leftSide;
								} else {
									layoutParam.leftMargin = 0;
								}
							} else {
								// if try to close
								if (X - _leftSide < 0) {
									layoutParam.leftMargin = 0;
								}
								// totally open
								else {
									if (_modalViewShowOptions
											.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
										// For example, _width 1920 and 30 percent gives a limit of
										// 19 * 70 = 1330.
										if ((X - _leftSide) > _width
												/ 100
												* (100 - _modalViewShowOptions
														.getViewSizePerc(DeviceOrientation.Landscape))) {
											layoutParam.leftMargin = _width
													/ 100
													* (100 - _modalViewShowOptions
															.getViewSizePerc(DeviceOrientation.Landscape));
										} else {
											layoutParam.leftMargin = X
													- _leftSide;
										}
									} else if (_modalViewShowOptions
											.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
										if ((X - _leftSide) > (_width - _modalViewShowOptions
												.getViewSizeDp(DeviceOrientation.Landscape) * _dpi / 160))
											layoutParam.leftMargin = (_width - _modalViewShowOptions
													.getViewSizeDp(DeviceOrientation.Landscape) * _dpi / 160);
										else {
											layoutParam.leftMargin = X
													- _leftSide;
										}
									}

								}
							}
						}
						// not closable and not extensible
						else if (!_modalViewShowOptions.isClosable()
								&& !_modalViewShowOptions
										.isMakeExtensible(DeviceOrientation.Landscape)) {
							layoutParam.leftMargin = 0;
						}

					} else {
						layoutParam.leftMargin = 0;

					}

				}

				// Reassigning the params requests a layout, so the new margin takes effect.
				view.setLayoutParams(layoutParam);
				// ANIMATION IF THE VIEW is TOTALLY OPEN and there is a margin
				if (_isTotallyOpen && _v.getY() != 0) {
					// A fully open panel that has moved is animated back so its position returns
					// to 0.
					_v.animate().translationYBy(_v.getY()).translationY(0)
							.start();
				}
			}

			break;
		}
		// The shape layer gets the custom color after every event, because branches above may have
		// reset the background resource.
		if (_v.getBackground() instanceof LayerDrawable
				&& _changeBackgroundColor) {
			LayerDrawable background = (LayerDrawable) _v.getBackground();
			GradientDrawable shape = (GradientDrawable) background
					.findDrawableByLayerId(R.id.shape);
			shape.setColor(_color);
		}

		// Content scrolling is switched off at the end of each event while the panel is partly
		// open.
		if (_isHalfScreenUp && !_isTotallyOpen) {
			_customScrollView.setScrollingEnabled(false);
		}

		if (!_isTotallyOpen) {
			// The configured opacity is reapplied while the panel is not fully open, because a
			// fresh background resource resets it.
			if (_modalViewShowOptions != null)
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					changeAlphaBackground(_modalViewShowOptions
							.getOpacity(DeviceOrientation.Portrait));
				else
					changeAlphaBackground(_modalViewShowOptions
							.getOpacity(DeviceOrientation.Landscape));
		}

		// Redraws the host after margins, translation or backgrounds have changed.
		_viewDettaglio.invalidate();

		return true;
	}

	public void changeViewLayout(DeviceOrientation orientation) {
		// Rebuilds the panel for an orientation. It re-reads the metrics, inflates a new panel,
		// scroll view and container, and places the panel at its resting position if it was partly
		// open, or just off screen otherwise. The first call always takes the off-screen path.
		// Content in the old container is not carried over.
		_currentDeviceOrientation = orientation;
		// The button is detached first so it can join the new container, because addView throws
		// while the button still has a parent.
		_containerScrollLayoutChild.removeView(_openCloseButton);

		// retrieve all the informations related to the screen
		_width = _metrics.widthPixels;
		// Reads the metrics object again so the positions below use the sizes it now holds.
		_height = _metrics.heightPixels;
		_dpi = _metrics.densityDpi;
		// pixels per inch
		_dpHeight = _metrics.ydpi;
		_dpWidth = _metrics.xdpi;

		// if the modal view is already half open, recreate it in the open
		// position for the new orientation
		if (!_isFirstTime && _isHalfScreenUp) {

			if (_modalViewShowOptions != null) {
				// The button's visibility follows the options for the new orientation, or
				// _isExtensible when there are no options.
				if (!_modalViewShowOptions.isMakeExtensible(orientation))
					_openCloseButton.setVisibility(View.GONE);
				else
					_openCloseButton.setVisibility(View.VISIBLE);

			} else {
				if (!_isExtensible) {
					_openCloseButton.setVisibility(View.GONE);

				} else
					_openCloseButton.setVisibility(View.VISIBLE);

			}

			if (orientation == DeviceOrientation.Landscape) {

				// inflate landscape layout
				if (_viewDettaglio != null)
					_viewDettaglio.removeView(_v);

				// The old panel leaves the host before the new one is inflated and positioned.
				_v = (RelativeLayout) _inflater.inflate(
						R.layout.modal_view_landscape, this, false);

				_customScrollView = (ContainerScrollView) _v
						.findViewById(R.id.containerScrollViewLandscape);

				_containerScrollLayoutChild = (RelativeLayout) _v
						.findViewById(R.id.containerScrollLayoutChildLandscape);
				_customScrollView.setModalView(this);

				if (_modalViewShowOptions != null) {
					if (_modalViewShowOptions
							.getViewSizePerc(DeviceOrientation.Landscape) != 0) {
						// Placed directly at the resting position with no animation. For example,
						// 1920 and 40 percent gives x 1140.
						_v.setX(_width
								/ 100
								* (100 - _modalViewShowOptions
										.getViewSizePerc(DeviceOrientation.Landscape)));
					} else if (_modalViewShowOptions
							.getViewSizeDp(DeviceOrientation.Landscape) != 0) {
						_v.setX((_width - _modalViewShowOptions
								.getViewSizeDp(DeviceOrientation.Landscape) * _dpi / 160));
					}

				} else {
					_v.setX(_width / 2);
				}

				if (_viewDettaglio != null)
					_viewDettaglio.addView(_v);

				// The new container is shown and clickable at once, since no slide will reveal it.
				_containerScrollLayoutChild.setClickable(true);
				_containerScrollLayoutChild.setVisibility(View.VISIBLE);

				if (_containerScrollLayoutChild != null)
					_containerScrollLayoutChild.addView(_openCloseButton);
				_openCloseButton.setRotation(270);

				if (_modalViewShowOptions != null) {

					// The bar ids are read without a null check here, so each layout must contain
					// its progress bar. The bar shows only if the options ask for it and
					// hideProgressBar has not run.
					if (_modalViewShowOptions.isShowProgressBar()) {
						if (!_hide) {
							_v.findViewById(R.id.progress_bar_landscape).post(
									new Runnable() {
										@Override
										public void run() {
											_v.findViewById(
													R.id.progress_bar_landscape)
													.setVisibility(
															View.VISIBLE);
										}

									});
						} else {
							_v.findViewById(R.id.progress_bar_landscape).post(
									new Runnable() {
										@Override
										public void run() {
											_v.findViewById(
													R.id.progress_bar_landscape)
													.setVisibility(View.GONE);
										}

									});
						}
					} else {
						_v.findViewById(R.id.progress_bar_landscape).post(
								new Runnable() {
									@Override
									public void run() {
										_v.findViewById(
												R.id.progress_bar_landscape)
												.setVisibility(View.GONE);
									}

								});
					}

				} else {
					_v.findViewById(R.id.progress_bar_landscape).post(
							new Runnable() {
								@Override
								public void run() {
									_v.findViewById(R.id.progress_bar_landscape)
											.setVisibility(View.GONE);
								}

							});
				}

			} else if (orientation == DeviceOrientation.Portrait) {
				// inflate portrait layout
				if (_viewDettaglio != null)
					_viewDettaglio.removeView(_v);

				_v = (RelativeLayout) _inflater.inflate(
						R.layout.modal_view_portrait, this, false);

				_customScrollView = (ContainerScrollView) _v
						.findViewById(R.id.containerScrollViewPortrait);
				_containerScrollLayoutChild = (RelativeLayout) _v
						.findViewById(R.id.containerScrollLayoutChildPortrait);
				_customScrollView.setModalView(this);

				if (_modalViewShowOptions != null) {
					if (_modalViewShowOptions
							.getViewSizePerc(DeviceOrientation.Portrait) != 0) {
						_v.setY(_height
								/ 100
								* (100 - _modalViewShowOptions
										.getViewSizePerc(DeviceOrientation.Portrait)));
					} else if (_modalViewShowOptions
							.getViewSizeDp(DeviceOrientation.Portrait) != 0) {
						_v.setY((_height - _modalViewShowOptions
								.getViewSizeDp(DeviceOrientation.Portrait) * _dpi / 160));
					}

				} else {
					_v.setY(_height / 2);
				}

				if (_viewDettaglio != null)
					_viewDettaglio.addView(_v);

				_containerScrollLayoutChild.setClickable(true);
				_containerScrollLayoutChild.setVisibility(View.VISIBLE);

				if (_containerScrollLayoutChild != null)
					_containerScrollLayoutChild.addView(_openCloseButton);
				_openCloseButton.setRotation(0);

				if (_modalViewShowOptions != null) {

					if (_modalViewShowOptions.isShowProgressBar()) {
						if (!_hide) {
							_v.findViewById(R.id.progress_bar_portrait).post(
									new Runnable() {
										@Override
										public void run() {
											_v.findViewById(
													R.id.progress_bar_portrait)
													.setVisibility(
															View.VISIBLE);
										}

									});
						} else {
							_v.findViewById(R.id.progress_bar_portrait).post(
									new Runnable() {
										@Override
										public void run() {
											_v.findViewById(
													R.id.progress_bar_portrait)
													.setVisibility(View.GONE);
										}

									});
						}
					} else {
						_v.findViewById(R.id.progress_bar_portrait).post(
								new Runnable() {
									@Override
									public void run() {
										_v.findViewById(
												R.id.progress_bar_portrait)
												.setVisibility(View.GONE);
									}

								});
					}

				} else {
					_v.findViewById(R.id.progress_bar_portrait).post(
							new Runnable() {
								@Override
								public void run() {
									_v.findViewById(R.id.progress_bar_portrait)
											.setVisibility(View.GONE);
								}

							});
				}

			}
			// Keeps the arrow above the content added to the container.
			_openCloseButton.bringToFront();

		} else if (orientation == DeviceOrientation.Landscape) {

			// inflate landscape layout
			if (_viewDettaglio != null)
				_viewDettaglio.removeView(_v);

			_v = (RelativeLayout) _inflater.inflate(
					R.layout.modal_view_landscape, this, false);

			_customScrollView = (ContainerScrollView) _v
					.findViewById(R.id.containerScrollViewLandscape);
			_containerScrollLayoutChild = (RelativeLayout) _v
					.findViewById(R.id.containerScrollLayoutChildLandscape);

			_customScrollView.setModalView(this);

			// A closed panel waits just past the right edge, where show starts its slide from
			// _width.
			_v.setX(_width);
			_openCloseButton.setRotation(270);

			if (_viewDettaglio != null)
				_viewDettaglio.addView(_v);

			if (_modalViewShowOptions != null) {

				if (_modalViewShowOptions.isShowProgressBar()) {
					// With _hide set, the bar is left at its layout default here.
					if (!_hide) {
						_v.findViewById(R.id.progress_bar_landscape).post(
								new Runnable() {
									@Override
									public void run() {
										_v.findViewById(
												R.id.progress_bar_landscape)
												.setVisibility(View.VISIBLE);
									}

								});
					}
				} else {
					_v.findViewById(R.id.progress_bar_landscape).post(
							new Runnable() {
								@Override
								public void run() {
									_v.findViewById(R.id.progress_bar_landscape)
											.setVisibility(View.GONE);
								}

							});
				}

			} else {
				_v.findViewById(R.id.progress_bar_landscape).post(
						new Runnable() {
							@Override
							public void run() {
								_v.findViewById(R.id.progress_bar_landscape)
										.setVisibility(View.GONE);
							}

						});
			}

		} else if (orientation == DeviceOrientation.Portrait) {
			if (_viewDettaglio != null)
				_viewDettaglio.removeView(_v);

			_v = (RelativeLayout) _inflater.inflate(
					R.layout.modal_view_portrait, this, false);

			_customScrollView = (ContainerScrollView) _v
					.findViewById(R.id.containerScrollViewPortrait);
			_containerScrollLayoutChild = (RelativeLayout) _v
					.findViewById(R.id.containerScrollLayoutChildPortrait);
			_customScrollView.setModalView(this);

			// A closed portrait panel waits just below the host, where show starts its slide from
			// _height.
			_v.setY(_height);
			_openCloseButton.setRotation(0);

			if (_viewDettaglio != null)
				_viewDettaglio.addView(_v);

			if (_modalViewShowOptions != null) {

				if (_modalViewShowOptions.isShowProgressBar()) {
					if (!_hide) {
						_v.findViewById(R.id.progress_bar_portrait).post(
								new Runnable() {
									@Override
									public void run() {
										_v.findViewById(
												R.id.progress_bar_portrait)
												.setVisibility(View.VISIBLE);
									}

								});
					}
				} else {
					_v.findViewById(R.id.progress_bar_portrait).post(
							new Runnable() {
								@Override
								public void run() {
									_v.findViewById(R.id.progress_bar_portrait)
											.setVisibility(View.GONE);
								}

							});
				}

			} else {
				_v.findViewById(R.id.progress_bar_portrait).post(
						new Runnable() {
							@Override
							public void run() {
								_v.findViewById(R.id.progress_bar_portrait)
										.setVisibility(View.GONE);
							}

						});
			}

		}

		// This needs the new layout's background to be the layer-list with a shape layer, since
		// the cast is unconditional.
		if (_changeBackgroundColor) {
			// change the color of the background drawable rounded
			LayerDrawable background = (LayerDrawable) _v.getBackground();
			GradientDrawable shape = (GradientDrawable) background
					.findDrawableByLayerId(R.id.shape);
			shape.setColor(_color);
		}

		// From now on, an open panel is rebuilt in place rather than off screen.
		_isFirstTime = false;
		// The new scroll view needs this listener again; the old one goes away with its view.
		_customScrollView.setScrollViewListener(this);
		// A half open panel keeps the button as set above for its extensibility.
		if (!_isHalfScreenUp)
			_openCloseButton.setVisibility(View.GONE);
	}

	@Override
	public void onTopReached() {
		// At the top of the content, scrolling follows drag mode: it is on while _moveModalView is
		// true.
		_customScrollView.setScrollingEnabled(_moveModalView);
		_bottomReached = false;

	}

	@Override
	public void onBottomReached() {
		// Recorded for the current gesture and cleared on release or when the top is reached.
		_bottomReached = true;

	}

	@Override
	public void onMiddle() {
		// Mid-content scrolling is switched off while partly open, so only a fully open panel
		// scrolls its content.
		if (_isHalfScreenUp && !_isTotallyOpen) {
			_customScrollView.setScrollingEnabled(false);
		}

	}

	/**
	 * Empty, so ModalView positions no children of its own. The panel lives in _viewDettaglio,
	 * which lays it out.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

	}

}
